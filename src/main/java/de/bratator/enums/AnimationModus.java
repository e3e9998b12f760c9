package de.bratator.enums;

/**
 * Order fixes ordinal() and values(), so reordering the modes changes both.
 */
public enum AnimationModus {
    AUTO,
    MAUS,
    PITCH, //Rotation nur nach oben oder unten
    MOVE,  // Nur Bewegung
    SPRINGE // Von Punkt zu Punkt
}
