/*
 * Shows one volume's detail panel in the library: its title, publisher, author, cover image,
 * description, and buy and try buttons whose labels depend on AppHelper.storeType and on the
 * volume's free or downloaded state. bind stores the volume and the LibraryFragment that handles
 * close, download and preview. The views are filled in onCreateView, or by bind if the view was
 * first created hidden with no volume. Tasks started on AppHelper's executor handle the
 * description, the trial button and one store's price, and updatePrice or checkDownloaded can
 * rewrite the buy label later. Buying, downloading or previewing removes the panel through
 * popFragment.
 */
package com.lanmeria.bible.library;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.billing.iab.util.BillingHelper;
import com.billing.iab.util.BillingResult;
import com.billing.iab.util.Inventory;
import com.billing.iab.util.InventoryListener;
import com.billing.iab.util.SkuDetails;
import com.lanmeria.bible.AppActivity;
import com.lanmeria.bible.MainActivity;
import com.lanmeria.bible.model.Account;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.NetworkImageView;
import com.lanmeria.bible.model.ProductSku;
import com.lanmeria.bible.model.SearchStore;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class ProductDetail extends Fragment {
	Button buyButton;
	Button tryButton;
	TextView trialLabel;

	TextView description;
	TextView notesOnlyMsg;

	/**
	 * Receives closeDetail, downloadVolume and previewVolume calls, so bind must set it before the
	 * view is bound.
	 */
	LibraryFragment listener;
	Volume product;
	ViewGroup container;

	/**
	 * Set in bindViews when the sku starts with "free" and never reset, so it persists if the
	 * fragment is reused for another volume.
	 */
	boolean free = false;

	/**
	 * Rebinds only a view that exists and is GONE, which is how onCreateView leaves it when no
	 * volume was set; a visible view keeps showing the old volume.
	 */
	public void bind(Volume product, LibraryFragment listener) {
		this.product = product;
		this.listener = listener;

		if(getView() != null && getView().getVisibility() == View.GONE)
			bindViews(getView());
	}

	/**
	 * Calls for other volumes are ignored. A price that starts with a digit gets a dollar sign, so
	 * "4.99" gives "Buy $4.99", while "€4,99" is shown as it comes: "Buy €4,99".
	 */
	public void updatePrice(int volumeId, String price) {
		if(volumeId == product.id) {
			if(price.charAt(0) >= '0' && price.charAt(0) <= '9') {
				buyButton.setText(getString(R.string.buy) + " $" + price);
			} else {
				buyButton.setText(getString(R.string.buy) + " " + price);
			}
		}
	}
	
	public void checkDownloaded() {
		Volume downloaded = VolumeManager.findVolume(product.id);
		// Acts only on the change to downloaded, copying the flag from VolumeManager's copy so the
		// buy button then downloads instead of purchasing.
		if (downloaded != null && downloaded.downloaded && !product.downloaded) {
			product.downloaded = true;
			buyButton.setText(getString(R.string.download));
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// Inflate the layout for this fragment
		this.container = container;

		View view;
		if (AppHelper.getBooleanSetting("night_mode")) {
			view = inflater.inflate(R.layout.product_detail_nightmode, null);
		} else {
            view = inflater.inflate(R.layout.product_detail, null);
		}

		// With no volume yet the view stays GONE, which is the state bind checks before it binds
		// later.
		if(product == null)
			view.setVisibility(View.GONE);
		else
			bindViews(view);

		return view;
	}

	// ---- private -------

	private void bindViews(View view) {
		view.setVisibility(View.VISIBLE);
		
		ImageButton closeButton = (ImageButton) view.findViewById(R.id.btn_close);
		if (closeButton != null) {
			AppHelper.setButtonImage(this.getResources(), closeButton, R.drawable.close_x);
			// Add listener to close button
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.closeDetail();
				}
			});
		}
		
		// Set product name
		TextView productName = (TextView) view.findViewById(R.id.name);
		productName.setText(product.title);
		
		// Set product publisher
		TextView publisher = (TextView) view.findViewById(R.id.publisher);
		publisher.setText(product.publisher);

		description = (TextView) view.findViewById(R.id.description);
		// Cleared so text from an earlier volume doesn't show while the new description loads.
		if(description != null)
			description.setText("");
		
		notesOnlyMsg = (TextView) view.findViewById(R.id.notesOnlyMsg);

		new LoadDescriptionTask(this).executeOnExecutor(AppHelper.getExecutor());
		
		if(product.author == null || product.author.length() == 0) {
			view.findViewById(R.id.author).setVisibility(View.GONE);
		} else {
			TextView author = (TextView)view.findViewById(R.id.author);
			author.setText(getString(R.string.by_author) + " " + product.author);
		}

		buyButton = (Button)view.findViewById(R.id.buyButton);
		buyButton.setTag(this);
		// Any other store type keeps the layout's label until a price or download label replaces
		// it below.
		switch(AppHelper.storeType) {
			case 1: // Amazon
				buyButton.setText(getString(R.string.purchase_from_amazon));
				break;
			case 2: // Nook
				buyButton.setText(getString(R.string.purchase_from_nook));
				break;
		}
		
		// Downloaded or free overrides the store label; the check is case-insensitive, so
		// "FREE_kjv" counts as free.
		if(product.downloaded) {
			buyButton.setText(getString(R.string.download));
		} else if(product.getSku().sku.toLowerCase(Locale.ENGLISH).startsWith("free")) {
			free = true;
			buyButton.setText(getString(R.string.download));
		}

		buyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Either branch then pops the panel, so it closes whether the user downloads or
				// purchases.
				if (free || product.downloaded) {
					listener.downloadVolume(product.id);
				} else {
					// record purchase attempt
					AppHelper.trackEvent(getActivity(), "library", "purchasing", "" + product.id);
					((AppActivity)getActivity()).purchase(product);
				}

				// remove product detail from stack
				popFragment();
			}
		});

		trialLabel = (TextView) view.findViewById(R.id.trialLabel);
		tryButton = (Button) view.findViewById(R.id.tryButton);
		// The try controls appear only for a purchasable volume the user doesn't own. INVISIBLE
		// keeps their layout space while LoadTrialTask runs, whereas GONE collapses it.
		if (product.isPurchasable() && VolumeManager.findOwnedVolume(product.id) == null) {
			if (free || (product.isPurchasable() && product.downloaded)) {
				tryButton.setText(getString(R.string.stream));
				trialLabel.setVisibility(View.GONE);
			} else if (product.isPurchasable()) {
				tryButton.setVisibility(View.INVISIBLE);
				trialLabel.setVisibility(View.INVISIBLE);
				
				new LoadTrialTask(this).executeOnExecutor(AppHelper.getExecutor());
			}
		} else {
			tryButton.setVisibility(View.GONE);
			trialLabel.setVisibility(View.GONE);
		}

		tryButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A login prompt leaves the panel open; only the preview path pops it, before
				// handing the volume to the listener.
				if (product.requiresLogin() && !Account.isLoggedIn()) {
					((MainActivity) getActivity()).showLoginFragment();
				} else {
					// record product preview
					AppHelper.trackEvent(getActivity(), "library", "try", "" + product.id);

					// remove product detail from stack
					popFragment();

					listener.previewVolume(product);
				}
			}
		});


		NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
		// Cached cover images live in the app's files directory as "<id>-thumbnail-image.png";
		// when it is missing, the image is requested from the network with that file and View.GONE
		// passed along.
		File thumbnail = new File(getActivity().getFilesDir(), product.id + "-thumbnail-image.png");
		if (thumbnail == null || !(thumbnail.exists())) {
			// fetch the image from the web if we don't have it downloaded yet
			if (thumbnail != null)
				image.loadImage(view, "http://cdn.example/icons/" + product.id + ".png", thumbnail, View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			Drawable drawable = new BitmapDrawable(getResources(), thumbnail.getPath());
			image.setImageDrawable(drawable);
		}
		
		// Returning true consumes every touch, so taps on empty parts of the panel don't reach
		// views behind it.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume all touch events
				return true;
			}
		});

		ProductSku sku = product.getSku();

		// Free or downloaded volumes keep the "download" label, so no price is looked up for them.
		if (!free && !product.downloaded) {
			switch(AppHelper.storeType) {
				case 1: // Amazon
					if (sku.price != null) {
						buyButton.setText(buildBuyLabel(product, sku));
					} else {
						Set<String> skus = new java.util.HashSet<String>();
						skus.add(sku.sku);
						// Only the request is made here; the label is not changed in this method.
						PurchasingService.getProductData(skus);
					}
					break;
				case 2: // Nook
					if (sku.price != null) {
						buyButton.setText(buildBuyLabel(product, sku));
					}
					// This store runs the price task even when a stored price was already shown.
					new NookPriceTask(this).executeOnExecutor(AppHelper.getExecutor());
					break;
				case 3: // in-app billing
					if (sku.price != null) {
						buyButton.setText(buildBuyLabel(product, sku));
					} else {
						// Lookup price for product 
						BillingHelper iabHelper = ((AppActivity) getActivity()).getBillingHelper();
						if (iabHelper != null) {
							ArrayList<String> skuList = new ArrayList<String>();
							skuList.add(sku.sku);

							iabHelper.queryInventoryAsync(true, skuList, new InventoryListener() {
								@Override
								public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
									// A failed query leaves the current label as it is; a success
									// passes the store's formatted price to updatePrice, which
									// checks the volume id again.
									if (!result.isSuccess()) {
										return;
									}
		
									// Check for exposed product
									SkuDetails skuDetail = inventory.getSkuDetails(sku.sku);
									if (skuDetail != null) {
										updatePrice(product.id, skuDetail.getPrice());
									}
								}
							});
						}
					}
			}
		}
	}
	
	/**
	 * When the list price and sku.price are both present and differ (ignoring case), both are
	 * shown and the first is struck through in red. With "Buy" as the label, "9.99" and "4.99"
	 * give "Buy 9.99 4.99" with "9.99" struck. Otherwise only sku.price is shown.
	 */
	public Spannable buildBuyLabel(Volume volume, ProductSku sku) {
		String price = volume.getListPrice();		// list price of the volume
		String cost = "";						// text that shows price of volume

		// In this branch price is blanked so the strikethrough step below is skipped and only the
		// sku price appears.
		if (sku == null || price == null || sku.price == null || sku.price.equalsIgnoreCase(price)) {
			cost = getString(R.string.buy) + " " + sku.price;
			price = "";		// blank out price, so doesn't display
		} else {
			// Show the price with a discount value
			cost = getString(R.string.buy) + " " + price + " " + sku.price;
			
			// Show notesOnly message
			if (notesOnlyMsg != null) {
				String msg = null;
				// A sale message wins over the notes-only message, which needs the notes' Bible to
				// be in SearchStore and known to VolumeManager. The message is shown here but
				// never hidden again.
				if (volume.isOnSale()) {
					msg = getString(R.string.sale_msg);
				} else if (volume.notesOnly && SearchStore.isAvailable(volume.notesId)) {
					// Resolve bible name with id
					Volume bibleProduct = VolumeManager.findVolume(volume.notesId);
					if (bibleProduct != null) {
						msg = String.format(getString(R.string.notes_only_msg), bibleProduct.title);
					}
				}

				if (msg != null) {
					notesOnlyMsg.setVisibility(View.VISIBLE);
					notesOnlyMsg.setText(msg);
				}
			}
		}

		// Colour strike through the old price
		SpannableString spannableCost = new SpannableString(cost);
		if (price.length() > 0) {
			// indexOf returns the first match, which is the inserted price unless the buy text
			// itself contains it. The colour is a fully opaque ARGB value.
			int position = cost.indexOf(price);
			spannableCost.setSpan(new StrikethroughSpan(), position, position + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableCost.setSpan(new ForegroundColorSpan(0xFFFB0005), position, position + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannableCost;
	}

	final void popFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment productDetail = fm.findFragmentById(R.id.productDetail);
		// The exact-class check leaves any other fragment, subclasses included, in the
		// productDetail container. The transition animates with hold for the entering view and
		// push_right for the leaving one.
		if(productDetail != null && productDetail.getClass() == ProductDetail.class) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
			transaction.remove(productDetail);
			transaction.commit();
		}
	}
}
