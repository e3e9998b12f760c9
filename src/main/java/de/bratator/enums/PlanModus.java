package de.bratator.enums;

/**
 * AUTO comes last, so its ordinal() is 2.
 */
public enum PlanModus {
    MAUS,
    MOVE,
    AUTO //Rand verschiebt, in der Mitte verschiebt
}
