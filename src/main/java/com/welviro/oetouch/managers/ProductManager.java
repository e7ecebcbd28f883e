/*
 * Builds the REST requests for the products endpoint and wraps them as tasks, Android loaders or a
 * direct call. Each product request passes the selected customer id from UserSessionManager, plus
 * an include list built from bit flags by buildIncludeParam. List requests can add search, drill,
 * promo, sort and paging parameters, while single-product and part-number requests use their own
 * fixed flag sets. uploadProductImage sends a local image as a PUT file upload.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.Product.ProductList;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoFileUploadCall;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestCall.Response;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ProductManager
{
	/**
	 * Each constant carries a position index and a separate code; only the code reaches the
	 * server, as the sortby parameter, so Price sends 2.
	 */
	public enum SortOrder
	{
		MostPopular(0, 7),
		Description(1, 4),
		DescriptionDesc(2, 5),
		PriceDesc(3, 3),
		Price(4, 2),
		Availability(5, 1),
		Brand(6, 6),
		RelevanceInCategory(7, 10),
		LastDate(8, 8),
		LastDateDesc(9, 9);
		
		private int index;
		private int code;
		
		private SortOrder(int index, int code)
		{
			this.index = index;
			this.code = code;
		}
		
		public int getIndex()
		{
			return this.index;
		}
		
		public int getCode()
		{
			return this.code;
		}
	}
	
	/**
	 * The only list builder that passes paging; the loaders pass null, so they send no startindex
	 * or maxresults.
	 */
	public static NovoTask createProductListTask(String search, String drillIds, SortOrder sortOrder, PagingInfo paging)
	{
		ObjectListRequest<Product, ProductList> request = buildProductListRequest(search, drillIds, null, sortOrder, paging, false);
		return new NovoRestTask<ProductList>(request);
	}
	
	public static Loader<List<Product>> productListLoader(Context context, String search, String drillIds, String promoId, SortOrder sortOrder)
	{
		ObjectListRequest<Product, ProductList> request = buildProductListRequest(search, drillIds, promoId, sortOrder, null, false);
		return NovoLoader.loaderFor(context, request);
	}
	
	public static Loader<List<Product>> productSearchLoader(Context context, SortOrder sortOrder, String searchTerm)
	{
		ObjectListRequest<Product, ProductList> request = buildProductListRequest(searchTerm, null, null, sortOrder, null, true);
		return NovoLoader.loaderFor(context, request);
	}
	
	private static ObjectListRequest<Product, ProductList> buildProductListRequest(String search, String drillIds, String promoId, SortOrder sortOrder, PagingInfo paging, boolean isSearch)
	{
		// search: avail, price, pack, reorderpad, related; otherwise: avail, price, pack, related
		int includes = isSearch ? 59 : 43;
		
		ObjectListRequest<Product, ProductList> request = ObjectListRequest.GET("/commerce/products", Product.class, ProductList.class);
		// Takes the session's selected ship-to id, which is null when no session exists.
		request.addQueryParam("cn", UserSessionManager.getCustomerId());
		request.addQueryParam("include", buildIncludeParam(includes));
		request.addQueryParam("sortby", Integer.toString(sortOrder.getCode()));
		request.addQueryParam("reltype", "ALL");
		if (!StringUtils.isNullOrEmpty(search))
		{
			request.addQueryParam("search", search);
		}
		if (!StringUtils.isNullOrEmpty(drillIds))
		{
			request.addQueryParam("drill", drillIds);
		}
		if (!StringUtils.isNullOrEmpty(promoId))
		{
			request.addQueryParam("promoid", promoId);
		}
		if (paging != null)
		{
			// The next page starts just after the last loaded item: an end index of 49 gives
			// startindex 50.
			request.addQueryParam("startindex", Integer.toString(paging.getEndIndex() + 1));
			request.addQueryParam("maxresults", Integer.toString(paging.getMaxResults()));
		}
		return request;
	}
	
	public static Loader<Product> productLoader(Context context, String productId, String upc)
	{
		ObjectRequest<Product> request = ObjectRequest.GET("/commerce/products", Product.class);
		// appendPathComponent percent-encodes the id, so it is passed as it is.
		request.appendPathComponent(productId);
		request.addQueryParam("cn", UserSessionManager.getCustomerId());
		// 111 is 1+2+4+8+0x20+0x40, so a single product asks for avail, price, specs, pack,
		// related and reldet, but not reorderpad.
		request.addQueryParam("include", buildIncludeParam(111));
		request.addQueryParam("reltype", "ALL");
		if (!StringUtils.isNullOrEmpty(upc))
		{
			request.addQueryParam("upc", upc);
		}
		return NovoLoader.loaderFor(context, request);
	}
	
	public static NovoTask uploadProductImage(String pn, Uri localPath)
	{
		// The part number is embedded in the uploaded file name, for example
		// OETouchProductImage-ABC.png.
		String fileName = String.format("OETouchProductImage-%s.png", new Object[] { pn });
		// The image path segment is the part number prefixed with a dot.
		ObjectRequest<Void> request = ObjectRequest.PUT("/images/product", Void.class).appendPathComponent("." + pn);
		NovoFileUploadCall<Void> call = new NovoFileUploadCall<Void>(request);
		call.setFileToUpload("imageData", fileName, localPath);
		return new NovoRestTask<Void>(call);
	}
	
	public static Loader<List<Product>> productsByPnsLoader(Context context, List<String> pns)
	{
		// 11 is 1+2+8, giving avail, price and pack.
		ObjectListRequest<Product, ProductList> request = buildProductsByPnsRequest(pns, 11);
		return NovoLoader.loaderFor(context, request);
	}
	
	/**
	 * Runs the call directly on the caller's thread and returns its Response, with no task or
	 * loader wrapper; the caller chooses the include flags.
	 */
	static Response<ProductList> executeProductsByPns(Context context, List<String> pns, int priceIncludes)
	{
		ObjectListRequest<Product, ProductList> request = buildProductsByPnsRequest(pns, priceIncludes);
		NovoRestCall<ProductList> restCall = new NovoRestCall<ProductList>(request);
		return restCall.execute(context);
	}
	
	private static ObjectListRequest<Product, ProductList> buildProductsByPnsRequest(List<String> pns, int priceIncludes)
	{
		ObjectListRequest<Product, ProductList> request = ObjectListRequest.GET("/commerce/products", Product.class, ProductList.class);
		request.addQueryParam("cn", UserSessionManager.getCustomerId());
		request.addQueryParam("include", buildIncludeParam(priceIncludes));
		// Part numbers are sent together as one comma-separated value.
		request.addQueryParam("pns", CollectionUtils.toCommaDelimitedString(pns));
		return request;
	}
	
	// flags: 1 avail, 2 price, 4 specs, 8 pack, 0x10 reorderpad, 0x20 related, 0x40 reldet
	private static String buildIncludeParam(int flags)
	{
		// The checks run from the lowest bit up, which fixes the order of names: 43 gives
		// avail,price,pack,related.
		List<String> includes = new ArrayList<String>();
		if ((flags & 1) != 0)
		{
			includes.add("avail");
		}
		if ((flags & 2) != 0)
		{
			includes.add("price");
		}
		if ((flags & 4) != 0)
		{
			includes.add("specs");
		}
		if ((flags & 8) != 0)
		{
			includes.add("pack");
		}
		if ((flags & 0x10) != 0)
		{
			includes.add("reorderpad");
		}
		if ((flags & 0x20) != 0)
		{
			includes.add("related");
		}
		if ((flags & 0x40) != 0)
		{
			includes.add("reldet");
		}
		return CollectionUtils.toCommaDelimitedString(includes);
	}
}
