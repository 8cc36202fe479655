package com.google.gson.b;

/** Listener type taken by PluginConnection.registerListener; none of its members is used. */
public interface h {
}
