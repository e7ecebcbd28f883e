/*
 * Walks one product group through its whole life as the buyer. The group is created through the
 * name dialog, renamed through the edit action, given product P4302 from the product detail page
 * through the group picker activity, opened to show that product and finally deleted. The stub's
 * request log is checked at create, add and delete. Group names are read from the list adapter's
 * ProductGroup items, and after each return the list is looked up again from the page then
 * showing.
 */
package com.welviro.oetouch.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.BasicModalActivity;
import com.welviro.oetouch.ui.GroupListFragment;
import com.welviro.oetouch.ui.GroupProductsFragment;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A product group is created, renamed, given a product from its detail page, opened and deleted. */
public class ProductGroupsTest extends CartFlowTest {

    @Test
    public void groupCreatedRenamedFilledAndDeleted() throws Exception {
        start("buyer", "buyer123");
        GroupListFragment groups = open(PageId.Groups, GroupListFragment.class);
        ListView list = groups.getView().findViewById(R.id.list_view);
        // The test waits for the stub's existing groups, so the positions used below come from a
        // loaded list.
        waitUntil("groups", () -> !names(list).isEmpty());

        click(groups.getView().findViewById(R.id.add_grp_btn));
        confirmName("T9 Fittings");
        waitUntil("created", () -> names(list).contains("T9 Fittings"));
        // The request line carries the JSON body after the path, and cn names the ship-to
        // C1000-01.
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("POST /innovo/api/commerce/groups?cn=C1000-01 {\"name\":\"T9 Fittings\"}")));

        // onCheckableActionClick takes the selected positions. The index is looked up by name
        // because the new group's place depends on the stub's order.
        groups.onCheckableActionClick(R.id.menu_edit, Collections.singletonList(names(list).indexOf("T9 Fittings")));
        confirmName("T9 Copper Fittings");
        waitUntil("renamed", () -> names(list).contains("T9 Copper Fittings") && !names(list).contains("T9 Fittings"));

        // Product detail → Add to group → the picker → the renamed group.
        ProductDetailPage detail = new ProductDetailPage();
        detail.setProductInfo("P4302", null, null);
        main.getNavigator().pushFromCurrent(detail);
        // An enabled add-to-group button and a filled quantity field together show the product has
        // loaded before the quantity is typed.
        waitUntil("product", () -> detail.getView() != null && detail.getView().findViewById(R.id.add_to_group_button).isEnabled()
                && ((EditText) detail.getView().findViewById(R.id.qty_field)).length() > 0);
        ((EditText) detail.getView().findViewById(R.id.qty_field)).setText("4");
        click(detail.getView().findViewById(R.id.add_to_group_button));
        // setup() runs the picker through its lifecycle using the intent the detail page started.
        BasicModalActivity picker = Robolectric.buildActivity(BasicModalActivity.class, nextStarted(main)).setup().get();
        ListView pickList = picker.findViewById(R.id.list_view);
        waitUntil("picker groups", () -> names(pickList).contains("T9 Copper Fittings"));
        int at = names(pickList).indexOf("T9 Copper Fittings");
        // The tap sets the picker's result, which its shadow reads back on the next lines.
        pickList.performItemClick(null, at, pickList.getItemIdAtPosition(at));
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is passed to the detail page by hand, because the picker was built on its own
        // rather than started for a result.
        detail.onActivityResult(1, Activity.RESULT_OK, picked);
        // G\d+ matches whatever group id the stub assigned, and the body must name P4302.
        waitUntil("added to group", () -> stub.requests().stream().anyMatch(r -> r.matches("POST /innovo/api/commerce/groups/G\\d+/items\\?cn=C1000-01 .*\"P4302\".*")));

        // One goBack leaves the detail page for the group list.
        main.getNavigator().goBack();
        GroupListFragment back = showing(GroupListFragment.class);
        ListView list2 = back.getView().findViewById(R.id.list_view);
        waitUntil("group list", () -> names(list2).contains("T9 Copper Fittings"));
        int pos = names(list2).indexOf("T9 Copper Fittings");
        list2.performItemClick(null, pos, list2.getItemIdAtPosition(pos));
        GroupProductsFragment contents = showing(GroupProductsFragment.class);
        waitUntil("group contents", () -> texts(contents.getView()).toString().contains("Copper Tube"));

        main.getNavigator().goBack();
        GroupListFragment last = showing(GroupListFragment.class);
        ListView list3 = last.getView().findViewById(R.id.list_view);
        waitUntil("group list", () -> names(list3).contains("T9 Copper Fittings"));
        // The group is deleted by its current position, which is looked up by name again.
        last.onCheckableActionClick(R.id.menu_delete, Collections.singletonList(names(list3).indexOf("T9 Copper Fittings")));
        // The non-empty check stops a list that is still empty while reloading from passing as
        // deleted.
        waitUntil("deleted", () -> !names(list3).isEmpty() && !names(list3).contains("T9 Copper Fittings"));
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("DELETE /innovo/api/commerce/groups/G")));
    }

    /**
     * The newest AlertDialog is taken, so idle runs first to let the dialog be shown. The positive
     * button submits the typed name, and the second idle lets the change go through before the
     * caller waits on the list.
     */
    private static void confirmName(String name) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.group_name_input);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Collects only ProductGroup items, so a list with no data gives an empty result. Callers'
     * waits treat that as not yet loaded.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof ProductGroup) out.add(((ProductGroup) o).getName());
        }
        return out;
    }
}
