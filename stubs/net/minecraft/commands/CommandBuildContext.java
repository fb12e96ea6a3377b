package net.minecraft.commands;

/** Stand-in for the game's command build context, handed to command registration. */
public final class CommandBuildContext {
}
