/*
 * Hosts the contact list and, when a contact is tapped, swaps in that contact's detail fragment;
 * an email address chosen there is returned as this activity's result. Both fragments reach the
 * activity through the PersonSelectionListener it implements.
 */
package com.welviro.oetouch.ui.people;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.welviro.oetouch.ui.OETActivity;
import com.johnstonesupply.oetouch.R;

public class PeopleActivity extends OETActivity implements PersonSelectionListener {
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // add the people list fragment.
        if (savedInstanceState == null) {
            // The list is added only on a fresh start; after recreation the fragment manager
            // restores its fragments itself, and adding again would stack a second list.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactListFragment(), "people-list").commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // to get rid of the detail info.
        setTitle(R.string.title_people);
        // This runs on every back press, including one that only pops the detail, so the title
        // goes back to the list title and the result stays cancelled unless an email was chosen.
        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    public void showPersonDetail(String title, String contactId, String pictureUri) {
        setTitle(title);

        PeopleDetailFragment detailFragment = new PeopleDetailFragment();
        detailFragment.setContact(contactId, pictureUri);

        // The back stack entry lets back pop the detail and show the list again; the last two
        // animations play on that pop.
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(android.R.id.content, detailFragment, "people-det")
            .addToBackStack("people-det")
            .commit();
    }

    @Override
    public void finishWithEmail(String email) {
        // Callers read the chosen address from the "people-email" extra of an intent whose action
        // is "people-result".
        Intent data = new Intent("people-result");
        data.putExtra("people-email", email);

        setResult(RESULT_OK, data);
        finish();
    }
}
