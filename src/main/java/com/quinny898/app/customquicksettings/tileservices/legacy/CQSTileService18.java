/*
 * Legacy slot 18; name gives CUSTOMTILE18 and notification id 118.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService18 extends LegacyTileService {}
