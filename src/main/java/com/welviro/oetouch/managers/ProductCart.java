/*
 * Keeps one in-memory list of product lines for the whole process, reached only through static
 * methods on a private singleton. New lines go to the front of the list and get ids from a
 * counter, and updateItem finds a line by that id. removeItems and clear swap in a new list rather
 * than editing the old one. createSubmitTask walks the list backwards, so CartManager.addItemsTask
 * receives the oldest lines first.
 */
package com.welviro.oetouch.managers;

import android.util.Pair;

import com.welviro.oetouch.util.ProductHelper;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductCart
{
	public static class CartItem
	{
		public long id;
		public Product product;
		public int quantity;
		public String uom;
	}
	
	private static final ProductCart instance = new ProductCart();
	private List<CartItem> items = new ArrayList<CartItem>();
	/**
	 * clear does not reset this counter, so ids stay unique for the life of the process even after
	 * the cart is emptied.
	 */
	private long nextId = 0;
	
	private ProductCart()
	{ }
	
	public static int getCount()
	{
		return instance.items.size();
	}
	
	public static List<CartItem> getItems()
	{
		// The view wraps the list current at call time; removeItems and clear replace that list,
		// so a view taken earlier keeps showing the old contents.
		return Collections.unmodifiableList(instance.items);
	}
	
	public static void addItem(Product product)
	{
		if (product == null)
		{
			return;
		}
		CartItem item = new CartItem();
		item.id = instance.nextId++;
		item.product = product;
		item.quantity = 0;
		item.uom = "ea";
		ProductPackInfo packInfo = product.getPackInfo();
		if (packInfo != null)
		{
			Pair<Integer, String> p = ProductHelper.sellPackPair(packInfo.getSellPackQty(), packInfo.getSellPackUOM(), product.getUomTable());
			// A sell pack of 1 leaves quantity at 0; a pack of, say, 12 takes the quantity from
			// the pair. Either way the unit comes from the pair.
			if (packInfo.getSellPackQty() == 1)
			{
				item.quantity = 0;
			}
			else
			{
				item.quantity = p.first;
			}
			item.uom = p.second;
		}
		instance.items.add(0, item);
	}
	
	public static void removeItems(List<CartItem> itemsToRemove)
	{
		if (CollectionUtils.hasItems(itemsToRemove))
		{
			// remove relies on equals, and CartItem does not override it, so only the same objects
			// returned by getItems are removed.
			List<CartItem> keepers = new ArrayList<CartItem>(instance.items);
			for (CartItem item : itemsToRemove)
			{
				keepers.remove(item);
			}
			instance.items = keepers;
		}
	}
	
	public static void updateItem(long id, int quantity, String uom)
	{
		for (CartItem item : instance.items)
		{
			if (item.id == id)
			{
				item.quantity = quantity;
				item.uom = uom;
				break;
			}
		}
	}
	
	public static NovoTask createSubmitTask()
	{
		// Returns null for an empty cart, so callers must check before running the task.
		if (!CollectionUtils.hasItems(instance.items))
		{
			return null;
		}
		List<CartManager.PendingCartItem> pending = new ArrayList<CartManager.PendingCartItem>();
		for (int i = instance.items.size() - 1; i >= 0; i--)
		{	// items are added at the front, so go backwards to submit the oldest first
			CartItem item = instance.items.get(i);
			ProductUOMTable.UOM productUom = item.product.getUomTable().findUom(item.uom);
			pending.add(new CartManager.PendingCartItem(item.product, item.quantity, productUom));
		}
		return CartManager.addItemsTask(pending);
	}
	
	public static void clear()
	{
		instance.items = new ArrayList<CartItem>();
	}
}
