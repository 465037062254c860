package com.appyet.view.observablescrollview;

/** Which way a touch scrolled the content: UP shows what lies below, DOWN what lies above. */
public enum ScrollState {STOP, UP, DOWN}
