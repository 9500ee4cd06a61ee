/*
 * Defines three color constants, whose declaration order fixes ordinal() and values().
 */
package ru.pelrator.is1.entity;

public enum Color {
    GREEN,
    BLUE,
    BROWN
}
