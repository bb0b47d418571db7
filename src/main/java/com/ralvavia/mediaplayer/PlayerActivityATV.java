/*
 * A player activity variant that adds nothing to PlayerActivity.
 */
package com.ralvavia.mediaplayer;

public class PlayerActivityATV extends PlayerActivity
{
}
