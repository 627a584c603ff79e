/*
 * Orientations a game may request; ordinals are stored, so keep this order.
 */
package com.dalmemex.client.controller.game;

public enum GameOrientation
{
    landscape, portrait;
}
