/*
 * Paper sizes A4 and A3 as bare constants, with A4 at ordinal zero.
 */
package de.bratator.enums;

public enum PaperSize {
    A4,
    A3;
}
