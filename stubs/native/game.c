/*
 * Stand-in for the game's native library libgame.so, which TiredBirds loads with
 * System.loadLibrary("game"). The real library is the Cocos2d-x game itself; this one only lets the
 * activity load it. The game's side is played by the start command (com.dalrotor.host.Launcher),
 * which hands command lines to the activity as the native game would.
 */
int game_stand_in(void) { return 0; }
