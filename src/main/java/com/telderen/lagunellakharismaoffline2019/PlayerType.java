package com.telderen.lagunellakharismaoffline2019;

/**
 * How tracks are played. The screen and AudioService only know streaming (PLAYER_TYPE extra 0,
 * the ordinal).
 */
public enum PlayerType {
    STREAM
}
