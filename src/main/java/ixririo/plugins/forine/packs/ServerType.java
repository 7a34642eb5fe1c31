/*
 * Classifies a joined server as hub, game lobby or game server.
 */
package ixririo.plugins.forine.packs;

public enum ServerType {

    HUB, GAME_HUB, GAME

}
