/*
 * Legacy slot 11; name gives CUSTOMTILE11 and notification id 111.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService11 extends LegacyTileService {}
