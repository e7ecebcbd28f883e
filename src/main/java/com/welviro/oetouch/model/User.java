/*
 * Holds a customer contact's profile as mapped from JSON by Jackson. It covers identity and
 * contact details, order defaults, permission flags, sort preferences, and lists of ship-tos,
 * branches, statuses, ship vias, buyers, order views and standard comments. Beyond plain getters
 * and setters, it finds and changes the default branch among the authorized branches. A nested
 * deserializer turns sort labels from JSON into SortOrder values for the two product sort
 * settings.
 */
package com.welviro.oetouch.model;

import com.welviro.oetouch.managers.ProductManager.SortOrder;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonModel;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonModel
public class User {
	private String contactId;
	private String customerId;
	private String customerName;
	private String contactFirstName;
	private String contactLastName;
	private Address address;
	private String email;
	private String homeBranch;
	private String phone;
	private String poRelRequired;
	private String defaultPO;
	private String defaultRelease;
	private String feedbackEmail;
	/**
	 * Has no initial value, like priceChangeAllowed, so both read null until set and need a null
	 * check before unboxing.
	 */
	private Boolean useBillToAsDfltShipTo;
	private Integer defaultShipToIndex;
	private String defaultShipInstructions;
	private Boolean priceChangeAllowed;
	private Integer requiredDays;
	private String billToEmail;
	private String billToPhone;
	private String insideSalesperson;
	private String outsideSalesperson;
	private String sellPackRule;
	private GroupViewOnlyStatus groupViewOnlyStatus;
	/**
	 * Eleven of the thirteen Boolean flags start as FALSE, so their getters return FALSE rather
	 * than null when the JSON leaves them out. A setter can still store null.
	 */
	private Boolean showPromos = Boolean.FALSE;
	private Boolean hideHistory = Boolean.FALSE;
	private Boolean hideARInquiry = Boolean.FALSE;
	private Boolean productNotFoundAllowed = Boolean.FALSE;
	private Boolean editShipToRestricted = Boolean.FALSE;
	private Boolean hideAccountReview = Boolean.FALSE;
	private Boolean disableOrderSubmit = Boolean.FALSE;
	private Boolean hideOrderStatus = Boolean.FALSE;
	/**
	 * A primitive boolean, unlike the flags around it, so it is false by default and can never be
	 * null.
	 */
	private boolean prdImageUploadAllowed;
	private Integer pricingDigits;
	private Boolean emailAllowed = Boolean.FALSE;
	/**
	 * Starts at 0, so the getter returns 0 rather than null when the value is not supplied.
	 */
	private Long sessionTimeout = 0L;
	private Boolean creditsAllowed = Boolean.FALSE;
	private Boolean useOrderApproval = Boolean.FALSE;
	/**
	 * Both sort settings are filled through ProdSortDeserializer, which maps text labels to
	 * SortOrder values.
	 */
	private SortOrder defaultProductSort;
	private SortOrder defaultDrillProductSort;
	/**
	 * None of the lists has an initial value, so each is null until set. getDefaultBranch and
	 * updateDefaultShipBranch guard authorizedBranches with hasItems for that reason.
	 */
	private List<Customer> shipTos;
	private List<AuthBranch> authorizedBranches;
	private List<String> validStatuses;
	private List<ShipVia> validShipVias;
	private List<AuthorizedBuyer> authorizedBuyers;
	private List<OrderView> orderViews;
	private List<String> standardComments;

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getContactFirstName() {
		return contactFirstName;
	}

	public void setContactFirstName(String contactFirstName) {
		this.contactFirstName = contactFirstName;
	}

	public String getContactLastName() {
		return contactLastName;
	}

	public void setContactLastName(String contactLastName) {
		this.contactLastName = contactLastName;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHomeBranch() {
		return homeBranch;
	}

	public void setHomeBranch(String homeBranch) {
		this.homeBranch = homeBranch;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPoRelRequired() {
		return poRelRequired;
	}

	public void setPoRelRequired(String poRelRequired) {
		this.poRelRequired = poRelRequired;
	}

	public String getDefaultPO() {
		return defaultPO;
	}

	public void setDefaultPO(String defaultPO) {
		this.defaultPO = defaultPO;
	}

	public String getDefaultRelease() {
		return defaultRelease;
	}

	public void setDefaultRelease(String defaultRelease) {
		this.defaultRelease = defaultRelease;
	}

	public String getFeedbackEmail() {
		return feedbackEmail;
	}

	public void setFeedbackEmail(String feedbackEmail) {
		this.feedbackEmail = feedbackEmail;
	}

	public Boolean getEmailAllowed() {
		return emailAllowed;
	}

	public void setEmailAllowed(Boolean emailAllowed) {
		this.emailAllowed = emailAllowed;
	}

	public Boolean getUseBillToAsDfltShipTo() {
		return useBillToAsDfltShipTo;
	}

	public void setUseBillToAsDfltShipTo(Boolean useBillToAsDfltShipTo) {
		this.useBillToAsDfltShipTo = useBillToAsDfltShipTo;
	}

	public Integer getDefaultShipToIndex() {
		return defaultShipToIndex;
	}

	public void setDefaultShipToIndex(Integer defaultShipToIndex) {
		this.defaultShipToIndex = defaultShipToIndex;
	}

	public Boolean getShowPromos() {
		return showPromos;
	}

	public void setShowPromos(Boolean showPromos) {
		this.showPromos = showPromos;
	}

	public Integer getPricingDigits() {
		return pricingDigits;
	}

	public void setPricingDigits(Integer pricingDigits) {
		this.pricingDigits = pricingDigits;
	}

	public String getSellPackRule() {
		return sellPackRule;
	}

	public void setSellPackRule(String sellPackRule) {
		this.sellPackRule = sellPackRule;
	}

	public SortOrder getDefaultProductSort() {
		return defaultProductSort;
	}

	/**
	 * The annotation makes Jackson pass the JSON value through ProdSortDeserializer instead of
	 * matching enum constant names, so labels such as "Most Popular" are accepted.
	 */
	@JsonDeserialize( using = ProdSortDeserializer.class )
	public void setDefaultProductSort(SortOrder defaultProductSort) {
		this.defaultProductSort = defaultProductSort;
	}

	public List<Customer> getShipTos() {
		return shipTos;
	}

	public void setShipTos(List<Customer> shipTos) {
		this.shipTos = shipTos;
	}

	public List<String> getValidStatuses() {
		return validStatuses;
	}

	public void setValidStatuses(List<String> validStatuses) {
		this.validStatuses = validStatuses;
	}

	public List<ShipVia> getValidShipVias() {
		return validShipVias;
	}

	public void setValidShipVias(List<ShipVia> validShipVias) {
		this.validShipVias = validShipVias;
	}

	public SortOrder getDefaultDrillProductSort() {
		return defaultDrillProductSort;
	}

	/**
	 * Uses the same label mapping as the general product sort, so an unknown label here also
	 * becomes Description.
	 */
	@JsonDeserialize( using = ProdSortDeserializer.class )
	public void setDefaultDrillProductSort(SortOrder defaultDrillProductSort) {
		this.defaultDrillProductSort = defaultDrillProductSort;
	}

	public Boolean getHideHistory() {
		return hideHistory;
	}

	public void setHideHistory(Boolean hideHistory) {
		this.hideHistory = hideHistory;
	}

	public Boolean getHideARInquiry() {
		return hideARInquiry;
	}

	public void setHideARInquiry(Boolean hideARInquiry) {
		this.hideARInquiry = hideARInquiry;
	}

	public Boolean getProductNotFoundAllowed() {
		return productNotFoundAllowed;
	}

	public void setProductNotFoundAllowed(Boolean productNotFoundAllowed) {
		this.productNotFoundAllowed = productNotFoundAllowed;
	}

	public Boolean getEditShipToRestricted() {
		return editShipToRestricted;
	}

	public void setEditShipToRestricted(Boolean editShipToRestricted) {
		this.editShipToRestricted = editShipToRestricted;
	}

	public Boolean getDisableOrderSubmit() {
		return disableOrderSubmit;
	}

	public void setDisableOrderSubmit(Boolean disableOrderSubmit) {
		this.disableOrderSubmit = disableOrderSubmit;
	}

	public Boolean getHideAccountReview() {
		return hideAccountReview;
	}

	public void setHideAccountReview(Boolean hideAccountReview) {
		this.hideAccountReview = hideAccountReview;
	}

	public Boolean getHideOrderStatus() {
		return hideOrderStatus;
	}

	public void setHideOrderStatus(Boolean hideOrderStatus) {
		this.hideOrderStatus = hideOrderStatus;
	}

	public List<AuthBranch> getAuthorizedBranches() {
		return authorizedBranches;
	}

	public void setAuthorizedBranches(List<AuthBranch> authorizedBranches) {
		this.authorizedBranches = authorizedBranches;
	}

	public Long getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout( Long sessionTimeout ) {
		this.sessionTimeout = sessionTimeout;
	}

	public Boolean getCreditsAllowed() {
		return creditsAllowed;
	}

	public void setCreditsAllowed(Boolean creditsAllowed) {
		this.creditsAllowed = creditsAllowed;
	}

	public Boolean getUseOrderApproval() {
		return useOrderApproval;
	}

	public void setUseOrderApproval(Boolean useOrderApproval) {
		this.useOrderApproval = useOrderApproval;
	}

	/**
	 * Scans authorizedBranches in order and returns the first branch flagged default. Returns null
	 * when the list is null or empty or no branch is flagged. If several are flagged, the earliest
	 * wins.
	 */
	public AuthBranch getDefaultBranch() {
		AuthBranch defaultBranch = null;
		if (CollectionUtils.hasItems(authorizedBranches)) {
			for (AuthBranch branch : authorizedBranches) {
				if (branch.isDefault()) {
					defaultBranch = branch;
					break;
				}
			}
		}
		return defaultBranch;
	}

	/**
	 * In one pass, clears every default flag and sets it on each branch whose id equals
	 * selectedInShipId. With A as default and B selected, A ends false and B true. If no id
	 * matches, or the id is null, no branch is left default, and getDefaultBranch then returns
	 * null.
	 */
	public void updateDefaultShipBranch(String selectedInShipId) {
		if (CollectionUtils.hasItems(authorizedBranches)) {
			for (AuthBranch branch : authorizedBranches) {
				// Clearing comes before setting, so a branch that was already default and is
				// selected again stays default.
				if (branch.isDefault()) {
					branch.setDefault(false);
				}
				// equals is called on the branch id, so every branch id must be non-null.
				// Duplicate ids all become default.
				if (branch.getId().equals(selectedInShipId)) {
					branch.setDefault(true);
				}
			}
		}
	}

	public String getDefaultShipInstructions() {
		return defaultShipInstructions;
	}

	public void setDefaultShipInstructions(String defaultShipInstructions) {
		this.defaultShipInstructions = defaultShipInstructions;
	}

	public Boolean getPriceChangeAllowed() {
		return priceChangeAllowed;
	}

	public void setPriceChangeAllowed(Boolean priceChangeAllowed) {
		this.priceChangeAllowed = priceChangeAllowed;
	}

	public Integer getRequiredDays() {
		return requiredDays;
	}

	public void setRequiredDays(Integer requiredDays) {
		this.requiredDays = requiredDays;
	}

	public String getBillToEmail() {
		return billToEmail;
	}

	public void setBillToEmail(String billToEmail) {
		this.billToEmail = billToEmail;
	}

	public String getBillToPhone() {
		return billToPhone;
	}

	public void setBillToPhone(String billToPhone) {
		this.billToPhone = billToPhone;
	}

	public String getInsideSalesperson() {
		return insideSalesperson;
	}

	public void setInsideSalesperson(String insideSalesperson) {
		this.insideSalesperson = insideSalesperson;
	}

	public String getOutsideSalesperson() {
		return outsideSalesperson;
	}

	public void setOutsideSalesperson(String outsideSalesperson) {
		this.outsideSalesperson = outsideSalesperson;
	}

	public GroupViewOnlyStatus getGroupViewOnlyStatus() {
		return groupViewOnlyStatus;
	}

	public void setGroupViewOnlyStatus( GroupViewOnlyStatus groupViewOnlyStatus ) {
		this.groupViewOnlyStatus = groupViewOnlyStatus;
	}

	public boolean isPrdImageUploadAllowed() {
		return prdImageUploadAllowed;
	}

	public void setPrdImageUploadAllowed(boolean prdImageUploadAllowed) {
		this.prdImageUploadAllowed = prdImageUploadAllowed;
	}

	public List<AuthorizedBuyer> getAuthorizedBuyers() {
		return authorizedBuyers;
	}

	public void setAuthorizedBuyers(final List<AuthorizedBuyer> authorizedBuyers) {
		this.authorizedBuyers = authorizedBuyers;
	}

	public List<OrderView> getOrderViews() {
		return orderViews;
	}

	public void setOrderViews(List<OrderView> orderViews) {
		this.orderViews = orderViews;
	}

	public List<String> getStandardComments() {
		return standardComments;
	}

	public void setStandardComments(final List<String> standardComments) {
		this.standardComments = standardComments;
	}

	/**
	 * Reads the value as a String and maps exact, case-sensitive labels onto SortOrder. "Price
	 * High to Low" gives PriceDesc, while "price high to low", an unknown label or null gives
	 * Description.
	 */
	public static class ProdSortDeserializer extends JsonDeserializer<SortOrder> {
		@Override
		public SortOrder deserialize(JsonParser jp, DeserializationContext context) throws IOException {
			String sort = jp.readValueAs(String.class);
			// Description is the fallback for any label not matched below.
			SortOrder sortOrder = SortOrder.Description;
			if ("Most Popular".equals(sort)) {
				sortOrder = SortOrder.MostPopular;
			} else if ("Description".equals(sort)) {
				sortOrder = SortOrder.Description;
			} else if ("Description Descending".equals(sort)) {
				sortOrder = SortOrder.DescriptionDesc;
			} else if ("Price High to Low".equals(sort)) {
				sortOrder = SortOrder.PriceDesc;
			} else if ("Price Low to High".equals(sort)) {
				sortOrder = SortOrder.Price;
			} else if ("Availability".equals(sort)) {
				sortOrder = SortOrder.Availability;
			} else if ("Brand Name by Description".equals(sort)) {
				sortOrder = SortOrder.Brand;
			} else if ("Relevance in Category".equals(sort)) {
				sortOrder = SortOrder.RelevanceInCategory;
			}
			return sortOrder;
		}
	}
}
