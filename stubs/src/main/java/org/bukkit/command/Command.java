// Stand-in for Bukkit's Command, handed to the executors and completers.
package org.bukkit.command;

public class Command {
}
