/*
 * Defines four country constants, whose declaration order fixes ordinal() and values().
 */
package ru.pelrator.is1.entity;

public enum Country {
    INDIA,
    THAILAND,
    SOUTH_KOREA,
    NORTH_KOREA
}
