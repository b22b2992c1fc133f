package com.bumptech.glide.f;

/**
 * Stand-in for the image loader's request type, whose obfuscated build can't be had here.
 * Nothing calls a member of it, so it has none.
 */
public interface b_2 {
}
