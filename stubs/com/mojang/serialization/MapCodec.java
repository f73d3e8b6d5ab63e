// Stand-in for DataFixerUpper's MapCodec, which cannot be had here. Nothing here encodes or decodes.
package com.mojang.serialization;

public class MapCodec<A> {
}
