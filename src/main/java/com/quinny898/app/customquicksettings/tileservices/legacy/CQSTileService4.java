/*
 * Legacy slot 4; name gives CUSTOMTILE4 and notification id 104.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService4 extends LegacyTileService {}
