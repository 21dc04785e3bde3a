/* Stand-in for the FMOD sound library (libfmod.so): the game's Java layer only loads it, and the
 * native game that would call it is itself a stand-in, so it holds nothing. */
void fmod_stand_in(void)
{
}
