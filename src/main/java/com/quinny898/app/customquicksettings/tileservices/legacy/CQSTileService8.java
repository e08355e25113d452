/*
 * Legacy slot 8; name gives CUSTOMTILE8 and notification id 108.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService8 extends LegacyTileService {}
