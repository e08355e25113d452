/*
 * Legacy slot 17; name gives CUSTOMTILE17 and notification id 117.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService17 extends LegacyTileService {}
