/*
 * Shows the profile screen as a grouped card list built from the session: the signed-in user's
 * name, the selected ship-to customer, the bill-to account and, for non-customer logins, a
 * contacts section filled by a loader. CustomerInfoAdapter turns session data into per-section
 * lists of InfoRow entries, where each row's type picks the card layout and its id picks what
 * onItemClick does. onNavigated rebuilds the rows from the session and restarts the contacts
 * loader, while onLoadFinished and onLoaderReset replace only the contacts section. Phone, email
 * and map buttons on the cards start dial, email and map intents built by IntentFactory.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.managers.ContactsLoaderFactory;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Email;
import com.welviro.oetouch.model.Phone;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.ContactViewHolder;
import com.welviro.oetouch.ui.holders.CustomerViewHolder;
import com.welviro.oetouch.ui.holders.DetailRowHolder;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerInfoFragment extends BaseFragment  implements
    LoaderManager.LoaderCallbacks<List<Contact>>, AdapterView.OnItemClickListener
{
  /**
   * Used right after createContentView in onCreateView, so it has to be filled in by the time that
   * call returns.
   */
  @UIOutlet(R.id.list_view)         private ListView listView;

  /**
   * Created in onCreateView and also handed to the content host as its content source, so the list
   * and the host share one data set.
   */
  private CustomerInfoAdapter sectionAdapter;

  public CustomerInfoFragment() {

  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      ViewGroup container,
      Bundle state) {

    View v = createContentView(inflater,
        container, R.layout.simple_list_grouped, R.id.content_host);

    // The constructor calls rebuildOffsets, which reads resources and the session, so the adapter
    // can only be built while the fragment is attached.
    sectionAdapter = new CustomerInfoAdapter();
    listView.setAdapter(sectionAdapter);
    listView.setOnItemClickListener(this);
    listView.setDivider(null);
    listView.setDividerHeight(0);
    listView.setBackgroundColor(UIUtils.getColor(getContext(), R.color.lt_gray_bg));

    getContentHost().setContentSource(sectionAdapter);
    getContentHost().setErrorCaption(R.string.msg_profile_error);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Customer logins never start the contacts loader, so their contacts section stays empty and
    // getSectionCount leaves it out.
    if (!UserSessionManager.isCustomerLogin()) {
      getLoaderManager().initLoader(0, null, this);
    }
  }

  @Override
  protected void configureToolbar(ActionBarState actionBarState) {
    actionBarState.setTitleResId(R.string.title_profile);
    if (!UserSessionManager.isCustomerLogin()) {
      actionBarState.setThemeId(R.menu.profile_employee);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    switch (itemId) {
      case R.id.menu_change_cust:
        getMainActivity().changeCustomer(true);
        return true;

    }
    return false;
  }

  /**
   * The ids compared here are the InfoRow ids the adapter assigns: 1 is a tappable ship-to card, 2
   * a phone row, 3 an email row and 4 a loaded contact. Rows with id 0 do nothing, and phone and
   * email rows act only on the first entry of their list.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

    if (id == 1) {
      getMainActivity().selectShipTo();
    }
    else if (id == 4) {
      // Rows with id 4 are only added by setContacts, so their payload is always a Contact.
      Contact contact = (Contact)sectionAdapter.getItem(pos);

      ContactDetailFragment detail = new ContactDetailFragment();
      detail.setContact(contact);
      getNavigator().pushFromCurrent(detail);
    }
    else if (id == 2) {
      Contact contact = (Contact)sectionAdapter.getItem(pos);
      if (CollectionUtils.hasItems(contact.getPhones())) {
        dialPhone(contact.getPhones().get(0).getNumber());
      }
    }
    else if (id == 3) {
      Contact contact = (Contact)sectionAdapter.getItem(pos);
      if (CollectionUtils.hasItems(contact.getEmails())) {
        sendEmail(contact.getEmails().get(0).getAddress());
      }
    }
  }

  @Override
  public void onNavigated() {
    // Rebuilds every section from the session, since the selected customer or ship-to may have
    // changed while away; this also empties the contacts section until the restarted loader
    // delivers again.
    sectionAdapter.rebuildOffsets();
    if (!UserSessionManager.isCustomerLogin()) {
      getLoaderManager().restartLoader(0, null, this);
    }
  }

  //region LoaderCallbacks<List<Contact>> Support

  @NonNull
  @Override
  public Loader<List<Contact>>
  onCreateLoader(int id, Bundle args) {
    // Puts the content host into its loading state until onLoadFinished or onLoaderReset switch it
    // back.
    getContentHost().showLoading();
    return ContactsLoaderFactory.getContactsLoader(getActivity());
  }

  @Override
  public void onLoadFinished(
      @NonNull Loader<List<Contact>> loader, List<Contact> result) {

    // Errors are read from the loader rather than from the result, so a failed load still arrives
    // here and has to be checked first.
    Exception error = NovoLoader.getError(loader);
    if (error == null) {
      sectionAdapter.setContacts(result);
      getContentHost().showContent();
    } else {
      OptionDialog.showErrorMessage(getFragmentManager(), -1, error);
      // Passing null empties the contacts section, so only the name, ship-to and bill-to cards
      // remain behind the error state.
      sectionAdapter.setContacts((List<Contact>)null);
      getContentHost().showError();
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<Contact>> loader) {
    // The loader's data is no longer valid after a reset, so the contact rows built from it are
    // dropped.
    getContentHost().showContent();
    sectionAdapter.setContacts((List<Contact>)null);
  }

  //endregion

  private void dialPhone(String number) {
    // Null or empty numbers are ignored, and nothing starts when createDialIntent returns no
    // intent.
    if (!(StringUtils.isNullOrEmpty(number))) {
      Intent intent = IntentFactory.createDialIntent(getActivity(), number);
      if (intent != null) {
        startActivity(intent);
      }
    }
  }

  private void sendEmail(String emailAddr) {

    // Null or empty addresses are skipped and no intent is started.
    if (!(StringUtils.isNullOrEmpty(emailAddr))) {
      Intent intent = IntentFactory.createEmailIntent(emailAddr, null, null);
      startActivity(intent);
    }
  }

  private void showAddress(Address address) {

    // Nothing happens when createMapIntent yields no intent for the address.
    Intent intent = IntentFactory.createMapIntent(getActivity(), address);
    if (intent != null) {
      startActivity(intent);
    }
  }

  //region ContactClickListener Support

  private class ContactClickListener implements View.OnClickListener {

    /**
     * The phone number or email address to act on; which action applies is decided by the id of
     * the clicked view.
     */
    private String value;

    public ContactClickListener(String value) {
      this.value = value;
    }

    @Override
    public void onClick(View v) {
      // One listener type serves both buttons, so the view id decides whether value is dialed or
      // emailed; any other view id does nothing.
      switch (v.getId()) {
        case R.id.phone_button:
          dialPhone(value);
          break;
        case R.id.email_button:
          sendEmail(value);
          break;
      }
    }
  }

  //endregion

  //region AddressClickListener Support

  private class AddressClickListener implements View.OnClickListener {

    private final Address address;

    public AddressClickListener(Address address) {
      this.address = address;
    }

    @Override
    public void onClick(View view) {
      showAddress(address);
    }
  }

  //endregion

  //region CustomerInfoAdapter Support

  private static class InfoRow {

    /**
     * Selects the layout in getRowView: 0 plain text, 1 customer card, 2 phone or email contact, 3
     * salesperson pair.
     */
    public final int type;
    /**
     * Returned by getRowId and read by onItemClick: 0 no action, 1 pick ship-to, 2 dial, 3 email,
     * 4 open contact detail.
     */
    public final long id;
    /**
     * Holds a String, Customer, Contact or Pair of strings matching type; getRowView casts it on
     * that basis.
     */
    public final Object payload;
    public InfoRow(int type, long id,  Object payload) {
      this.type = type;
      this.id = id;
      this.payload = payload;
    }
  }

  private class CustomerInfoAdapter extends SectionedAdapter {

    /**
     * Holds four lists in the order name, ship-to, bill-to, contacts, matched to headings by
     * index; rebuildOffsets replaces them and setContacts edits only index 3.
     */
    private List<List<InfoRow>> sections;
    private List<String> headings = new ArrayList<>();

    public CustomerInfoAdapter() {
      rebuildOffsets();
    }

    /**
     * Builds every section afresh from UserSessionManager and replaces the previous lists, so
     * contacts loaded earlier are gone until setContacts runs again.
     */
    public void rebuildOffsets() {

      Resources res = getResources();

      headings.clear();
      headings.add(res.getString(R.string.section_user_name));
      headings.add(res.getString(R.string.section_shipto_addr));
      headings.add(res.getString(R.string.section_billto_addr));
      headings.add(res.getString(R.string.section_contacts));

      List<InfoRow> nameSection = new ArrayList<>();
      List<InfoRow> shiptoSection = new ArrayList<>();
      List<InfoRow> billtoSection = new ArrayList<>();
      List<InfoRow> contactsSection = new ArrayList<>();

      boolean tapShipTo = false;
      User user = UserSessionManager.getUser();
      if (user != null) {

        String userName = String.format("%s %s",
            user.getContactFirstName(), user.getContactLastName());
        nameSection.add(new InfoRow(0, 0, userName));

        // The bill-to card is a Customer assembled from the user's own customer name, id and
        // address.
        Customer customer = new Customer();
        customer.setName(user.getCustomerName());
        customer.setCustomerId(user.getCustomerId());
        customer.setAddress(user.getAddress());
        billtoSection.add(new InfoRow(1, 0, customer));

        // Example: a user with a bill-to phone, a bill-to email and an inside salesperson gets
        // four bill-to rows: customer (type 1, id 0), phone (type 2, id 2), email (type 2, id 3)
        // and salesperson (type 3, id 0).
        if (!StringUtils.isNullOrEmpty(user.getBillToPhone())) {
          Contact contact = new Contact();
          contact.setPhones(CollectionUtils.listOf(new Phone(user.getBillToPhone())));
          billtoSection.add(new InfoRow(2, 2, contact));
        }
        if (!StringUtils.isNullOrEmpty(user.getBillToEmail())) {
          Contact contact = new Contact();
          contact.setEmails(CollectionUtils.listOf(new Email(user.getBillToEmail())));
          billtoSection.add(new InfoRow(2, 3, contact));
        }
        // One salesperson row holds both names as a pair and is added when either name is present.
        if (!StringUtils.isNullOrEmpty(user.getInsideSalesperson()) ||
            !StringUtils.isNullOrEmpty(user.getOutsideSalesperson())) {
          billtoSection.add(new InfoRow(3, 0, Pair.create(
              user.getInsideSalesperson(), user.getOutsideSalesperson()
          )));
        }

        // Only customer logins with more than one ship-to get a tappable ship-to card; with zero
        // or one ship-to the card gets id 0 and taps do nothing.
        tapShipTo = (UserSessionManager.isCustomerLogin() &&
            CollectionUtils.itemCount(user.getShipTos()) > 1);
      }

      // Without a selected customer an empty Customer is used, so the ship-to section always has
      // its card row.
      Customer customer = UserSessionManager.getSelectedCustomer();
      if (customer == null) {
        customer = new Customer();
      }
      shiptoSection.add(new InfoRow(1,
          tapShipTo ? 1 : 0, customer));

      // The ship-to contact rows wrap the customer's whole phone and email lists, but
      // bindContactView and onItemClick use only the first entry.
      if (CollectionUtils.hasItems(customer.getPhones())) {
        Contact contact = new Contact();
        contact.setPhones(customer.getPhones());
        shiptoSection.add(new InfoRow(2, 2, contact));
      }
      if (CollectionUtils.hasItems(customer.getEmails())) {
        Contact contact = new Contact();
        contact.setEmails(customer.getEmails());
        shiptoSection.add(new InfoRow(2, 3, contact));
      }
      if (!StringUtils.isNullOrEmpty(customer.getInsideSalesperson()) ||
          !StringUtils.isNullOrEmpty(customer.getOutsideSalesperson())) {
        shiptoSection.add(new InfoRow(3, 0, Pair.create(
            customer.getInsideSalesperson(), customer.getOutsideSalesperson()
        )));
      }

      // Section order must match headings, since getSectionItem looks up titles by the same index.
      sections = CollectionUtils.listOf(
              nameSection,
              shiptoSection,
              billtoSection,
              contactsSection
      );

      notifyDataSetChanged();
    }

    public void setContacts(List<Contact> contacts) {

      // Clears and refills the existing contacts list in place, so it relies on sections already
      // built by rebuildOffsets; null or empty input leaves the section empty.
      List<InfoRow> contactsSection = sections.get(3);
      contactsSection.clear();

      if (CollectionUtils.hasItems(contacts)) {
        for (Contact contact : contacts) {
          contactsSection.add(new InfoRow(2, 4, contact));
        }
      }
      notifyDataSetChanged();
    }

    @Override
    public int getRowViewType(Position pos) {
      List<InfoRow> offsets = sections.get(pos.section);
      return offsets.get(pos.row).type;
    }

    @Override
    public int getHeaderTypeCount() {
      return 4;
    }

    @Override
    public int getSectionCount() {
      // With no contacts the fourth section is left out, heading included, so customer logins see
      // three cards.
      return CollectionUtils.isEmpty(sections.get(3)) ? 3 : 4;
    }

    @Override
    public int getRowCount(int i) {
      return sections.get(i).size();
    }
    @Override
    public Object getSectionItem(int section) {
      return headings.get(section);
    }

    @Override
    public Object getRowItem(Position pos) {
      return sections.get(pos.section).get(pos.row).payload;
    }

    @Override
    public long getRowId(Position pos) {
      // A row index of -1 has no InfoRow behind it, so it is answered with -1, which matches no
      // branch in onItemClick.
      if (pos.row == -1) {
        return -1;
      }
      return sections.get(pos.section).get(pos.row).id;
    }

    @Override
    public View getSectionView(int section, View v, ViewGroup vg) {

      String title = (String)getSectionItem(section);
      return StdListHeadings.cardHeading(getActivity(), v, title);
    }

    @Override
    public View getRowView(Position pos, View v, ViewGroup vg) {

      List<InfoRow> offsets = sections.get(pos.section);
      InfoRow info = offsets.get(pos.row);

      switch (info.type) {
        case 0:
          return bindHeadingView((String)info.payload, v, vg);
        case 1:
          return bindCustomerView((Customer) info.payload, info.id == 1, v, vg);
        case 2:
          return bindContactView((Contact) info.payload, v, vg);
        case 3:
          return bindSalespersonView((Pair<String, String>)info.payload, v, vg);
      }
      // A type outside 0 to 3 returns null; every row built here uses one of those four.
      return null;
    }

    private View bindHeadingView(String fmt, View v, ViewGroup vg) {

      // A passed-in view is reused as given, so it must come from a row of the same type; new
      // views always inflate simple_list_card.
      if (v == null) {
        v = LayoutInflater.from(getContext())
            .inflate(R.layout.simple_list_card, vg, false);
      }
      IconTextHolder holder = IconTextHolder.from(v);
      holder.title.setTextSize(17);
      // Bold is applied on top of the view's current typeface so its font family is kept.
      holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
      holder.title.setTextColor(UIUtils.getColor(getContext(), R.color.app_primary));

      holder.title.setText(fmt);
      return v;
    }

    private View bindCustomerView(Customer customer,
        boolean pickShipTo, View v, ViewGroup vg) {

      if (v == null) {
        v = LayoutInflater.from(getContext())
            .inflate(R.layout.list_item_customer_card, vg, false);
      }
      CustomerViewHolder holder = CustomerViewHolder.fromView(v);
      // The last option is true only for the row with id 1, which onItemClick turns into a ship-to
      // selection.
      holder.setOptions(
          CustomerViewHolder.TitleStyle.Underline, false, true, pickShipTo);
      holder.bind(customer);

      // The map button is shown only when there is an address, and a reused card gets it hidden
      // again otherwise.
      if (customer.getAddress() != null) {
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setImageResource(R.drawable.ic_map);
        holder.actionButton.setOnClickListener(new AddressClickListener(customer.getAddress()));
      } else {
        holder.actionButton.setVisibility(View.GONE);
      }
      return v;
    }

    private View bindContactView(Contact contact, View v, ViewGroup vg)
    {
      if (v == null) {
        v = LayoutInflater.from(getContext())
            .inflate(R.layout.list_item_contact, vg, false);
      }
      ContactViewHolder holder = ContactViewHolder.from(v);

      // hasNames decides who handles taps: nameless rows get working phone and email buttons,
      // while named rows clear those listeners and leave taps to the item click.
      boolean hasNames = true;
      if (StringUtils.isNullOrEmpty(contact.getFirstName()) &&
          StringUtils.isNullOrEmpty(contact.getLastName())) {

        holder.nameView.setVisibility(View.GONE);
        hasNames = false;
      } else {
        holder.nameView.setVisibility(View.VISIBLE);
        holder.nameView.setText(String.format("%s %s",
            contact.getFirstName(),
            contact.getLastName()));
      }
      List<Phone> phones = contact.getPhones();
      if (CollectionUtils.hasItems(phones)) {
        Phone phone = phones.get(0);
        holder.phoneRow.setVisibility(View.VISIBLE);
        holder.phoneView.setText(phone.getNumber());
        // Non-focusable buttons keep the list row itself clickable, so onItemClick still fires for
        // the row.
        holder.phoneButton.setFocusable(false);
        holder.phoneButton.setFocusableInTouchMode(false);
        if (!hasNames) {
          holder.phoneButton.setOnClickListener(new ContactClickListener(phone.getNumber()));
        } else {
          // Clearing the listener stops a reused view from keeping a listener set for an earlier
          // nameless contact.
          holder.phoneButton.setOnClickListener(null);
        }
      }
      else {
        holder.phoneRow.setVisibility(View.GONE);
      }
      List<Email> emails = contact.getEmails();
      if (CollectionUtils.hasItems(emails)) {
        Email email = emails.get(0);
        holder.emailRow.setVisibility(View.VISIBLE);
        holder.emailView.setText(email.getAddress());
        holder.emailButton.setFocusable(false);
        holder.emailButton.setFocusableInTouchMode(false);
        if (!hasNames) {
          holder.emailButton.setOnClickListener(new ContactClickListener(email.getAddress()));
        } else {
          holder.emailButton.setOnClickListener(null);
        }
      }
      else {
        holder.emailRow.setVisibility(View.GONE);
      }

      return v;
    }

    private View bindSalespersonView(Pair<String, String> salespeople, View v, ViewGroup vg) {
      if (v == null) {
        v = LayoutInflater.from(getContext())
            .inflate(R.layout.list_item_slspsn_card, vg, false);
      }
      DetailRowHolder holder = DetailRowHolder.from(v);
      holder.bind(salespeople.first, salespeople.second);

      return v;
    }
  }

  //endregion
}
