package com.mivorio.dev794332.app945861;

/**
 * How the audio pages play their tracks.
 */
public enum PlayerType { STREAM }
