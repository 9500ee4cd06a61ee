/*
 * Defines three music genre constants, whose declaration order fixes ordinal() and values().
 */
package ru.pelrator.is1.entity;

public enum MusicGenre {
    ROCK,
    PSYCHEDELIC_CLOUD_RAP,
    JAZZ
}
