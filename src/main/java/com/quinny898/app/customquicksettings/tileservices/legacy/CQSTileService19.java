/*
 * Legacy slot 19; name gives CUSTOMTILE19 and notification id 119.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService19 extends LegacyTileService {}
