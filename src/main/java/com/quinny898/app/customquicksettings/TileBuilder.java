package com.quinny898.app.customquicksettings;

import com.orm.SugarRecord;

/** Tile's store: a Sugar ORM record kept in tiles.db. */
public class TileBuilder extends SugarRecord {
}
