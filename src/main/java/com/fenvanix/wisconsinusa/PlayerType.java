package com.fenvanix.wisconsinusa;

/**
 * How the station screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
