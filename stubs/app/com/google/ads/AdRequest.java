package com.google.ads;

/** Stand-in for an AdMob ad request: the plain request the game makes. */
public class AdRequest {
}
