/*
 * Creates and migrates the app's SQLite schema of four tables: cart items, session settings,
 * photos and order extras. The version number packs a major number into the high 16 bits and a
 * minor number into the low 16. A fresh install builds every table at the current layout, and an
 * upgrade from a known major walks the fall-through switch, adding columns step by step. A reset
 * version, an unknown old major or any downgrade drops and rebuilds everything, and the stored
 * rows are lost. The create methods and the upgrade steps must stay in step so both paths end with
 * the same columns.
 */
package com.welviro.oetouch.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.welviro.oetouch.provider.column.ColumnTypes;
import com.welviro.oetouch.provider.column.TableManager;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "oetouch.db";
    /**
     * packVersion(6, 0) is 6 << 16 = 393216. A minor above zero would make every upgrade to that
     * version a full reset, because isResetVersion checks the new version.
     */
    private static final int DB_VERSION = packVersion(6, 0);

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        TableManager tableManager = new TableManager(sqLiteDatabase);
        createAllTables(tableManager);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        TableManager tableManager = new TableManager(sqLiteDatabase);

        // A non-zero minor in the new version overrides the step-by-step path and wipes all
        // tables.
        if (isResetVersion(newVersion)) {
            recreateAllTables(tableManager);
        } else {
            boolean skipUp3Tc = false;

            // No case before 6 ends in break, so an old major runs its own step and then every
            // later one. For an old version of packVersion(3, 0) = 196608, major 3 adds
            // orderby_ovrd, then the step 4 columns, then the step 5 columns, and case 6 stops.
            switch (getMajorVersion(oldVersion)) {
                case 2:
                    // The order_addl table created here already has orderby_ovrd, followup_date
                    // and followup_note. skipUp3Tc stops steps 3 and 4 from adding them a second
                    // time, while the cart_items columns in steps 4 and 5 still apply.
                    createOrderAddlTable(tableManager);
                    tableManager.addColumn("session_settings",
                            ColumnTypes.integerColumn("last_interaction", false));

                    tableManager.addColumns("cart_items",
                            ColumnTypes.integerColumn("avail_type", false),
                            ColumnTypes.textColumn("avail_cmt"));
                    skipUp3Tc = true;

                case 3:
                    if (!skipUp3Tc) {
                        tableManager.addColumns("order_addl",
                                ColumnTypes.textColumn("orderby_ovrd"));
                    }

                case 4:
                    if (!skipUp3Tc) {
                        tableManager.addColumns("order_addl",
                                ColumnTypes.nullableIntegerColumn("followup_date"),
                                ColumnTypes.textColumn("followup_note"));
                    }

                    // These cart_items columns are added for old majors 2, 3 and 4, whatever the
                    // value of skipUp3Tc.
                    tableManager.addColumns("cart_items",
                            ColumnTypes.realColumn("cogs_cost", false),
                            ColumnTypes.realColumn("comm_cost", false),
                            ColumnTypes.realColumn("cogs_gp", false),
                            ColumnTypes.realColumn("comm_gp", false),
                            ColumnTypes.textColumn("current_basis"),
                            ColumnTypes.textColumn("current_formula"),
                            ColumnTypes.realColumn("unit_cogs_cost", false),
                            ColumnTypes.realColumn("unit_comm_cost", false),
                            ColumnTypes.textColumn("basis_name_list"),
                            ColumnTypes.integerColumn("has_prc_ovrd", false));

                case 5:
                    tableManager.addColumns("cart_items",
                            ColumnTypes.notNullIntegerColumn("is_expanded"),
                            ColumnTypes.integerColumn("parent_id", true),
                            ColumnTypes.integerColumn("parent_qty_mult", false));

                // An old major of 6 is already current, so nothing changes.
                case 6:
                    break;

                // Old majors 0, 1 and anything above 6 have no migration path and get a full
                // rebuild.
                default:
                    recreateAllTables(tableManager);
            }
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        TableManager tableManager = new TableManager(sqLiteDatabase);
        recreateAllTables(tableManager);
    }

    private void createAllTables(TableManager tableManager) {
        createSessionSettingsTable(tableManager);
        createCartItemsTable(tableManager);
        createPhotosTable(tableManager);
        createOrderAddlTable(tableManager);
    }

    /**
     * Holds every column that the upgrade steps add to cart_items. A new column needs adding both
     * here and in a new upgrade case.
     */
    private void createCartItemsTable(TableManager tableManager) {
        tableManager.createTable("cart_items",
                ColumnTypes.autoIncrementColumn(BaseColumns._ID),
                ColumnTypes.textColumn("product_id"),
                ColumnTypes.textColumn("product_desc"),
                ColumnTypes.integerColumn("quantity", false),
                ColumnTypes.textColumn("uom"),
                ColumnTypes.integerColumn("uom_qty", false),
                ColumnTypes.realColumn("unit_price", false),
                ColumnTypes.realColumn("price", false),
                ColumnTypes.textColumn("price_uom"),
                ColumnTypes.integerColumn("price_per_qty", false),
                ColumnTypes.integerColumn("sell_pack_qty", false),
                ColumnTypes.textColumn("thumbnail_url"),
                ColumnTypes.textColumn("comment"),
                ColumnTypes.integerColumn("avail_type", false),
                ColumnTypes.textColumn("avail_cmt"),
                ColumnTypes.realColumn("cogs_cost", false),
                ColumnTypes.realColumn("comm_cost", false),
                ColumnTypes.realColumn("cogs_gp", false),
                ColumnTypes.realColumn("comm_gp", false),
                ColumnTypes.textColumn("current_basis"),
                ColumnTypes.textColumn("current_formula"),
                ColumnTypes.realColumn("unit_cogs_cost", false),
                ColumnTypes.realColumn("unit_comm_cost", false),
                ColumnTypes.textColumn("basis_name_list"),
                ColumnTypes.integerColumn("has_prc_ovrd", false),
                ColumnTypes.notNullIntegerColumn("is_expanded"),
                ColumnTypes.integerColumn("parent_id", true),
                ColumnTypes.integerColumn("parent_qty_mult", false));
    }

    /**
     * last_interaction is also added by upgrade step 2, so both paths end with the same columns.
     */
    private void createSessionSettingsTable(TableManager tableManager) {
        tableManager.createTable("session_settings",
                ColumnTypes.autoIncrementColumn(BaseColumns._ID),
                ColumnTypes.textColumn("sel_shipto"),
                ColumnTypes.integerColumn("last_interaction", false));
    }

    private void createPhotosTable(TableManager tableManager) {
        tableManager.createTable("photos",
                ColumnTypes.autoIncrementColumn(BaseColumns._ID),
                ColumnTypes.textColumn("uri"),
                ColumnTypes.textColumn("description"),
                ColumnTypes.nullableIntegerColumn("taken_time"),
                ColumnTypes.nullableIntegerColumn("sent_time"));
    }

    /**
     * Already includes the columns that upgrade steps 3 and 4 add, which is why step 2 sets
     * skipUp3Tc after creating this table.
     */
    private void createOrderAddlTable(TableManager tableManager) {
        tableManager.createTable("order_addl",
                ColumnTypes.autoIncrementColumn(BaseColumns._ID),
                ColumnTypes.textColumn("customer_po"),
                ColumnTypes.textColumn("release_number"),
                ColumnTypes.nullableIntegerColumn("required_dt"),
                ColumnTypes.textColumn("order_status"),
                ColumnTypes.textColumn("ship_via"),
                ColumnTypes.textColumn("ship_branch"),
                ColumnTypes.textColumn("ship_instructions"),
                ColumnTypes.textColumn("internal_notes"),
                ColumnTypes.textColumn("st_addr1_ovrd"),
                ColumnTypes.textColumn("st_addr2_ovrd"),
                ColumnTypes.textColumn("st_city_ovrd"),
                ColumnTypes.textColumn("st_st_ovrd"),
                ColumnTypes.textColumn("st_zip_ovrd"),
                ColumnTypes.textColumn("orderby_phone_ovrd"),
                ColumnTypes.textColumn("orderby_email_ovrd"),
                ColumnTypes.textColumn("orderby_ovrd"),
                ColumnTypes.nullableIntegerColumn("followup_date"),
                ColumnTypes.textColumn("followup_note"));
    }

    /**
     * Also drops three prod_group tables that createAllTables does not rebuild, so a rebuild
     * removes them for good.
     */
    private void recreateAllTables(TableManager tableManager) {
        tableManager.dropTable("prod_group_items_group");
        tableManager.dropTable("prod_group_items");
        tableManager.dropTable("prod_groups");
        tableManager.dropTable("cart_items");
        tableManager.dropTable("session_settings");
        tableManager.dropTable("photos");
        tableManager.dropTable("order_addl");

        createAllTables(tableManager);
    }

    private static boolean isResetVersion(int versionNumber) {
        return getMinorVersion(versionNumber) > 0;
    }

    /**
     * For example, 393216 >> 16 gives a major of 6, and 393216 & 0xffff gives a minor of 0.
     */
    private static int getMajorVersion(int versionNumber) {
        return ((versionNumber >> 16 ) & 0xffff);
    }

    private static int getMinorVersion(int versionNumber) {
        return (versionNumber & 0xffff);
    }

    private static int packVersion(int majorVersion, int minorVersion) {
        return (majorVersion << 16) | minorVersion;
    }
}
