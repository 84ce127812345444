/*
 * Names four playback stages: initial, prepared, playing and paused.
 */
package com.valsazo.khmersong.services;

public enum PlaybackState {
	INIT, PREPARED, PLAYING, PAUSED
}
