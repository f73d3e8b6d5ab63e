/*
 * Lists the two currencies in which stalls price goods and keep earnings.
 */
package pt.dorlevia.domain;

public enum Currency {
    EMERALD,
    CHRONICLES
}
