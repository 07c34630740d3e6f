// Stand-in for the Bukkit API's World: a world of the stand-in server, known by its folder name.
package org.bukkit;

public interface World {

    String getName();
}
