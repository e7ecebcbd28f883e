/*
 * Shows a product's external links and technical specifications as a sectioned list, and opens a
 * tapped link in another app. The specs are handed in through setSpecs. They survive recreation
 * because onSaveInstanceState stores them as a parcelable and onCreate reads them back.
 * onCreateView binds the list outlet and attaches a SpecsAdapter, which works out section indices
 * from the specs in its constructor. A tap on a link row turns its URL into a Uri, using UrlUtils
 * for special URLs. It starts a view intent only when some activity can handle it, and otherwise
 * shows an error dialog.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.util.UrlUtils;
import com.welviro.oetouch.model.ProductSpecifications;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

public class ProductDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  /**
   * Bundle key under which specs are saved and restored across recreation.
   */
  private static final String EXTRA_SPECS = "specs";

  @UIOutlet(R.id.list_view)
  private ListView listView;

  /**
   * Source of every row; SpecsAdapter computes its section indices from this object when it is
   * constructed in onCreateView.
   */
  private ProductSpecifications specs;

  public void setSpecs(ProductSpecifications specs) {
    this.specs = specs;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs only on recreation; getParcelable yields null when nothing was saved under the key,
    // replacing any value given by setSpecs.
    if (savedInstanceState != null) {
      specs = savedInstanceState.getParcelable(EXTRA_SPECS);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.simple_list, container, false);
    // Must run before listView is touched, since it fills the @UIOutlet fields from the inflated
    // view.
    UIUtils.connectUIOutlets(view, this);

    listView.setDivider(null);
    listView.setDividerHeight(0);
    // Created here, after onCreate has restored specs, so the adapter sections the restored data.
    listView.setAdapter(new SpecsAdapter());
    listView.setOnItemClickListener(this);

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // No key is written for null specs, so a later restore reads null.
    if (specs != null) {
      outState.putParcelable(EXTRA_SPECS, specs);
    }
  }

  @Override
  protected void configureToolbar(ActionBarState toolbar) {
    toolbar.setTitleResId(R.string.title_product_detail);
  }


  @Override
  @SuppressLint("DefaultLocale")
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The item comes from SpecsAdapter, so headers give a title string and tech rows a TechSpec;
    // only ExternalLink items lead to an action.
    Object item = parent.getItemAtPosition(position);

    if (item instanceof ProductSpecifications.ExternalLink) {
      String url = ((ProductSpecifications.ExternalLink) item).getUrl();

      // URLs that UrlUtils recognises as special are converted by it; every other URL is parsed as
      // given.
      Uri uri = UrlUtils.isSpecialUrl(url) ? UrlUtils.parseSpecialUrl(url) : Uri.parse(url);

      Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
      // Checked first because startActivity throws when no activity matches the intent.
      if (canHandleIntent(launchIntent)) {
        startActivity(launchIntent);
      } else {
        OptionDialog.showErrorMessage(getFragmentManager(), -1,
                                      R.string.msg_cannot_disp_url);
      }
    }
  }

  /**
   * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY; false when the
   * fragment has no activity.
   */
  private boolean canHandleIntent(Intent intent) {
    Activity activity = getActivity();
    if (activity != null) {
      PackageManager packageManager = activity.getPackageManager();
      List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      return activities.size() > 0;
    }

    return false;
  }

//--- NESTED TYPES

  private class SpecsAdapter extends SectionedAdapter {
    /**
     * Titles start as empty strings, so headers stay blank if the adapter is built while no
     * activity is attached.
     */
    private String linksTitle = "";
    private String techTitle = "";
    /**
     * Text colour applied to every link title.
     */
    private int accentColor;

    /**
     * Section index of each group, or -1 when that group is absent or empty.
     */
    private int linksPosition = -1;
    private int techPosition = -1;

    public SpecsAdapter() {
      if (getActivity() != null) {
        Resources resources = getActivity().getResources();
        techTitle = resources.getString(R.string.section_tech_specs);
        linksTitle = resources.getString(R.string.section_links);
      }
      accentColor = UIUtils.getColor(getActivity(), R.color.app_primary);

      rebuildOffsets();
    }

    /**
     * Links, when present, are always section 0 and tech specs follow at linksPosition + 1.
     * Example: no links and three tech specs give linksPosition -1 and techPosition 0; both
     * present gives 0 and 1.
     */
    public void rebuildOffsets() {
      linksPosition = -1;
      techPosition = -1;

      if (specs != null) {
        if (CollectionUtils.hasItems(specs.getExternalLinks())) {
          linksPosition = 0;
        }
        if (CollectionUtils.hasItems(specs.getTechSpecs())) {
          techPosition = linksPosition + 1;
        }
      }

      // Makes the list re-query counts and views after the indices change.
      notifyDataSetChanged();
    }

    @Override
    public int getSectionCount() {
      // Counts the non-negative indices, so the result is 0, 1 or 2.
      int count = 0;

      if (linksPosition >= 0) {
        ++count;
      }
      if (techPosition >= 0) {
        ++count;
      }

      return count;
    }

    @Override
    public int getHeaderTypeCount() {
      return 2;
    }

    @Override
    public int getRowCount(int section) {
      if (specs == null) return 0;

      // An absent group holds -1, so it cannot match a real section index.
      if (section == linksPosition) {
        return specs.getExternalLinks().size();
      }
      if (section == techPosition) {
        return specs.getTechSpecs().size();
      }

      return 0;
    }

    @Override
    public int getRowViewType(Position position) {
      // Link rows use type 1 and tech rows type 0, so the list recycles a link row view only into
      // another link row.
      return position.section == linksPosition ? 1 : 0;
    }

    @Override
    public Object getSectionItem(int section) {
      String name = null;

      if (section == linksPosition) {
        name = linksTitle;
      } else if (section == techPosition) {
        name = techTitle;
      }

      // A section matching neither index gets an empty title rather than null.
      return name == null ? "" : name;
    }

    @Override
    public Object getRowItem(Position position) {
      // Stays null for a section matching neither index.
      Object item = null;

      if (position.section == linksPosition) {
        item = specs.getExternalLinks().get(position.row);
      } else if (position.section == techPosition) {
        item = specs.getTechSpecs().get(position.row);
      }

      return item;
    }

    @Override
    public long getRowId(Position position) {
      // The row index within its section is the id, so ids repeat across sections.
      return position.row;
    }

    @Override
    public View getSectionView(int section, View convertView, ViewGroup parent) {
      String header = (String) getSectionItem(section);

      // The holder is made once per inflated view and kept in its tag for reuse.
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
                                    .inflate(R.layout.list_item_section_header, parent, false);
        IconTextHolder holder = new IconTextHolder(convertView);
        convertView.setTag(holder);
      }

      IconTextHolder holder = (IconTextHolder) convertView.getTag();
      holder.title.setText(header);

      return convertView;
    }

    @Override
    public View getRowView(Position position, View convertView, ViewGroup parent) {
      if (position.section == linksPosition) {
        convertView = getLinkView(position, convertView, parent);
      } else if (position.section == techPosition) {
        convertView = getTechSpecView(position, convertView, parent);
      } else {
        // Any other section gets no view.
        convertView = null;
      }

      return convertView;
    }

    private View getTechSpecView(Position position, View convertView, ViewGroup parent) {
      // The cast holds because getRowView calls this only for the tech section.
      ProductSpecifications.TechSpec ts = (ProductSpecifications.TechSpec) getRowItem(position);

      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
                                    .inflate(R.layout.list_item_tech_spec, parent, false);
        IconTextHolder holder = new IconTextHolder(convertView);
        convertView.setTag(holder);
      }

      IconTextHolder holder = (IconTextHolder) convertView.getTag();
      holder.title.setText(ts.getTitle());
      holder.subtitle.setText(ts.getValue());

      return convertView;
    }

    @SuppressLint("InflateParams")
    private View getLinkView(Position position, View convertView, ViewGroup parent) {
      ProductSpecifications.ExternalLink link = (ProductSpecifications.ExternalLink)
          getRowItem(position);

      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
                                    .inflate(R.layout.simple_list_item, parent, false);
        IconTextHolder holder = new IconTextHolder(convertView);
        convertView.setTag(holder);
      }

      IconTextHolder holder = (IconTextHolder) convertView.getTag();
      SpannableString content = new SpannableString(link.getTitle());
      // The underline covers the whole title.
      content.setSpan(new UnderlineSpan(), 0, link.getTitle().length(), 0);
      // Size and colour are reapplied on every bind; TextView.setTextSize(float) takes scaled
      // pixels.
      holder.title.setTextSize(17);
      holder.title.setText(content);
      holder.title.setTextColor(accentColor);

      return convertView;
    }
  }

}
