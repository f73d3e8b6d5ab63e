// Stand-in for Brigadier's CommandContext, which cannot be had here.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource) {
}
