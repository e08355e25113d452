/*
 * Legacy slot 9; name gives CUSTOMTILE9 and notification id 109.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService9 extends LegacyTileService {}
