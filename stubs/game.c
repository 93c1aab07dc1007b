/*
 * Stand-in for the native library "game" (the cocos2d-x engine and the game's C++ code).
 * VsPuzzle loads it with System.loadLibrary("game") and no Java line calls into it, so the
 * library is empty: it only has to exist for the load to succeed.
 */
