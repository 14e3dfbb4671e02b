/*
 * Keeps one process-wide controller that queues requests to show promotion overlays over an
 * Activity and shows them one at a time. show() checks each request against the loaded promotion
 * configs, the visibility flags stored in PromotionCache and an optional end date, then appends it
 * to a FIFO queue. It calls updateContainer only when no other queued promotion's view is on
 * screen. updateContainer builds or reuses a RelativeLayout sized from cached image bytes,
 * attaches it with an entrance or exit animation, reports impressions and schedules auto-dismiss
 * on a main-looper Handler. When an exit finishes, removeContainer detaches the view and re-enters
 * show() for the new queue head with enqueued set, so requests advance strictly in order. Reads
 * and writes of the queue and of the container map are made while holding the instance lock, and
 * show() returns a numeric code (0 on success) that tells callers why a request was refused.
 */
package com.pridalio.android.analytics.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.core.Analytics;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.util.BrowserLauncher;
import com.pridalio.android.analytics.util.DeviceInfo;
import com.pridalio.android.analytics.util.StringUtils;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.ImpressionPosition;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.animation.AnimationType;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * The constructor is private and the class is final, so the eagerly created static instance is the
 * only one, shared by every Activity that shows promotions.
 */
public final class PromotionViewManager {

    static PromotionViewManager instance = new PromotionViewManager();

    /**
     * Keyed by promotion name. Built views stay here after dismissal, so a later show of the same
     * name on the same Activity reuses the view instead of decoding the images again.
     */
    HashMap<String, ViewGroup> containers = new HashMap<String, ViewGroup>();
    /**
     * Index 0 is the request that is on screen or should be next; later entries wait for
     * removeContainer to promote them. The same name may appear more than once, because only the
     * tail is checked for duplicates.
     */
    public List<QueuedPromotion> queue;
    /**
     * Filled outside this class and read without the lock by getPromotion. While it is empty,
     * show() cannot reject an unknown name up front, so the request is queued and updateContainer
     * then returns early without building a view.
     */
    public HashMap<String, Promotion> promotions;
    /**
     * Bound to the main looper, so auto-dismiss runnables run on the UI thread. updateContainer
     * calls removeCallbacksAndMessages(null) on it, which drops every pending runnable, not just
     * those for one promotion.
     */
    Handler handler;
    /**
     * Given the promotion name each time a new container is built. It is null-checked before each
     * use.
     */
    public AnalyticsLogger.AnalyticsListener listener;

    /**
     * Holds a queued promotion request together with its activity and dismiss delay.
     */
    public static final class QueuedPromotion {

        /**
         * Matches the keys of promotions and containers, and findEntry and removeFromQueue match
         * on it with equals.
         */
        public String name;

        /**
         * Stored so that removeContainer can replay the request with the same AnimationType code
         * once it reaches the head.
         */
        int animationCode;

        /**
         * Weak, so a waiting request does not keep a finished Activity alive. removeContainer
         * drops heads whose referent has been cleared.
         */
        WeakReference<Activity> activityRef;

        /**
         * Passed to Handler.postDelayed, so it is in milliseconds. Zero or less means no auto-dismiss.
         */
        int delay;

        public QueuedPromotion(Activity activity, int animationCode, String name, int delay) {
            activityRef = new WeakReference<Activity>(activity);
            this.animationCode = animationCode;
            this.name = name;
            this.delay = delay;
        }

        /**
         * Fetches the Activity associated with this promotion
         */
        public final Activity getActivity() {
            // Returns null once the Activity has been garbage collected. Callers must check for
            // that before passing it to show().
            return activityRef.get();
        }
    }

    /**
     * Singleton accessor
     */
    public static PromotionViewManager getInstance() {
        return instance;
    }

    /**
     * Singleton-safe constructor
     */
    private PromotionViewManager() {
        this.queue = new LinkedList<QueuedPromotion>();
        this.promotions = new HashMap<String, Promotion>();
        // Created here, so the class can be loaded from any thread while callbacks still land on
        // the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    private ViewGroup getContainer(final String name) {
        synchronized (this) {
            // Returns the cached view whether or not it is attached. Views are never removed from
            // the map, so a dismissed promotion still has one.
            return this.containers.get(name);
        }
    }

    public final boolean hasContainer(final String name) {
        synchronized (this) {
            // True for any promotion that has ever been built in this process, shown or dismissed,
            // since containers only grows.
            return (this.containers.get(name) != null);
        }
    }

    /**
     * Builds a key which uniquely describes the input promotion config.
     */
    private static String buildKey(final Promotion promotion) {
        // The visibility key combines promoId2, dataType and the user id. For example, id 7, type
        // "promo" and user "u1" give "7_promo_u1". The reward branch of updateContainer also
        // writes this format with the literal type "promo", which hides the promo of the same id.
        final String deviceId = DeviceInfo.getUserId();
        return String.format("%d_%s_%s", promotion.promoId2, promotion.dataType, deviceId);
    }

    /**
     * Main show / dismiss method, handles both promotion types. When showing, the promotion is validated first and, unless
     * 'enqueued' is set, added to the queue. While another promotion is being shown, it waits in the queue until that one is
     * dismissed.
     */
    @SuppressLint("SimpleDateFormat")
    public final int show(final String name, final boolean show, final int animationCode, final Activity activity,
            final int delay, final boolean enqueued) {

        PromotionCache.getInstance();
        synchronized (this) {
            // Unknown names are refused with 28677 only once at least one promotion is loaded.
            // Nothing is queued in that case.
            if ((this.promotions.size() > 0) && (this.getPromotion(name) == null)) {
                // Promotion does not exist
                AnalyticsLogger.log();
                return 28677;
            } else {
                // Might be impressed, might not be... but it does exist
                final Promotion promotion = this.promotions.get(name);
                // A promotion that is not visible under this key was marked
                // invisible (non-repeatable, hidden by the user, or a reward already shown), so
                // the show is refused with 28676.
                if (show && (promotion != null) && !PromotionCache.isPromotionVisible(PromotionViewManager.buildKey(promotion))) {
                    // Promos and rewards are only logged differently here; both end in 28676, and
                    // the request is not queued.
                    if (promotion.isPromo()) {
                        if (promotion.isRepeatImpression.equalsIgnoreCase("n")) {
                            new StringBuilder().append(name).append(" promoid ").append(promotion.promoId2)
                                    .append(" is non repeatable promotion..");
                            AnalyticsLogger.log();
                        } else {
                            new StringBuilder().append(name).append(" promoid ").append(promotion.promoId2)
                                    .append(" is repeatable but set to invisible by user..");
                            AnalyticsLogger.log();
                        }

                    } else {
                        new StringBuilder().append(name).append(" reward ").append(promotion.promoId2).append(" already showed..");
                        AnalyticsLogger.log();
                    }

                    for (final Object entry : PromotionCache.getPromotionVisibility()) {
                        AnalyticsLogger.log();
                    }
                    return 28676;

                } else {

                    if (show && (promotion != null)) {
                        // Only promotions with promoId 10 and an end text are checked. The text is
                        // parsed as UTC "yyyy-MM-dd HH:mm:ss". If it fails to parse, endDate stays
                        // null and the show goes ahead. An end strictly before now returns 28672
                        // before queuing; an equal time passes.
                        if (promotion.promoDateEndText != null && promotion.promoId == 10) {
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                            final Date currentDate = Calendar.getInstance().getTime();

                            Date endDate = null;

                            try {

                                endDate = sdf.parse(promotion.promoDateEndText);

                            } catch (final ParseException e) {
                                e.printStackTrace();
                            }

                            if (endDate != null) {
                                if (endDate.compareTo(currentDate) < 0) {
                                    return 28672;
                                }
                            }
                        }
                    }

                    if (show) {
                        // The current head's container is captured before the new request is
                        // appended, so the later tag test looks at whatever is already on screen.
                        QueuedPromotion entry = this.getCurrentEntry();
                        ViewGroup container = null;

                        if (entry != null) {
                            container = this.containers.get(entry.name);
                        }

                        // enqueued is true when the request comes from removeContainer or an
                        // auto-dismiss runnable, whose entries are already in the queue.
                        if (!enqueued) {
                            // Only the tail is compared. With queue [A, B], showing B returns
                            // 28673, but showing A appends it again as [A, B, A].
                            if (this.queue.size() > 0) {
                                final int index = this.queue.size() - 1;
                                entry = this.queue.get(index);
                                if ((entry != null) && entry.name.equals(name)) {
                                    return 28673;
                                }
                            }
                            entry = new QueuedPromotion(activity, animationCode, name, delay);
                            // The same monitor is already held by the outer block, and Java locks
                            // are reentrant, so this nests without blocking.
                            synchronized (this) {
                                this.queue.add(entry);
                            }
                        }

                        // Tag 0 is set when a view starts its entrance animation, and
                        // removeContainer sets 1. With A on screen, showing B leaves the queue as
                        // [A, B] and returns 28674; B is shown later by removeContainer.
                        if ((container != null) && ((Integer) container.getTag() == 0)) {
                            if (!enqueued && (this.queue.size() >= 2)) {
                                // Promo is currently showing, and this is not the first promotion in the queue
                                return 28674;
                            }
                        }

                        // The result of updateContainer is ignored, so a request that found no
                        // image or no config still makes show() return 0.
                        this.updateContainer(name, show, animationCode, activity, delay);

                    } else {

                        // Dismissing removes the entry wherever it sits. The view is torn down
                        // when the entry was at the head or its view is on screen (tag 0), as when
                        // a head entry still waits for its images. Other entries are simply dropped.
                        final ViewGroup shown = this.getContainer(name);
                        // The entry is removed before any teardown. That way removeContainer,
                        // which runs when the exit ends, sees the next request at the head.
                        final int index = this.removeFromQueue(name);
                        // A dismiss for a name that is no longer queued returns 28673. This
                        // happens, for example, when the close button is tapped after auto-dismiss
                        // has already removed the entry.
                        if (index == -1) {
                            return 28673;
                        } else if (index == 0 || (shown != null && Integer.valueOf(0).equals(shown.getTag()))) {
                            this.updateContainer(name, show, animationCode, activity, delay);
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Shows or dismisses the container view of the named promotion, building it on its first show.
     * 
     * @return 28677 if the promotion is missing once promotions are loaded, 28674 if it is missing otherwise, 0 else
     */
    private int updateContainer(final String name, final boolean show, final int animationCode, final Activity activity,
            final int autoDismissMillis) {

        // The return codes are 0 when handled or when a required image is missing, 28677 when the
        // promotion is missing once promotions are loaded (its queue entry is dropped
        // too), and 28674 when it is missing otherwise.
        final Promotion promoRowData = this.getPromotion(name);

        RelativeLayout promoView = null;
        int itemMargin;
        float itemBottom;
        int imgWidth, imgHeight;
        int ih;

        PromotionCache.getInstance();
        // The manager supplies the polling thread's loaded flag and sends the impression payload
        // after a show.
        final PromotionManager promotionManager = PromotionManager.getInstance();

        if (show) {

            if (promoRowData != null) {

                if (activity != null) {

                    // "popup" (any case) gets a centered image with a close button; any other type
                    // is placed by marginType and has no close button.
                    final boolean isPopup = promoRowData.impressionType.equalsIgnoreCase("popup");

                    final ImageView imageView = new ImageView(activity);
                    final ImpressionPosition position = promoRowData.impressionPosition;

                    RelativeLayout.LayoutParams rlp;

                    // On a reused container, rlp is rebuilt because activity.addContentView needs
                    // fresh params each time. The old view keeps its children and listeners, so
                    // it is reused only on the Activity it was built on.
                    if (this.hasContainer(name) && this.getContainer(name).getContext() == activity) {

                        // Reusing the view skips decoding and sizing, and it also skips the
                        // listener notification and any change in orientation since it was built.
                        promoView = (RelativeLayout) this.getContainer(name);

                        // no matter where we move the view, we always use fill parent s policy.

                        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    } else {

                        PromotionCache.getInstance();
                        Bitmap closeBitmap = null, backgroundBitmap = null;

                        if (isPopup) {
                            byte[] imageBuffer = null;

                            // A popup cannot be built without its cached close image. Returning 0
                            // leaves the request at the head of the queue, so nothing later in the
                            // queue is shown in its place.
                            imageBuffer = PromotionCache.getCachedResource(promoRowData.closeImageUrl);
                            closeBitmap = null;

                            if (imageBuffer == null) {

                                AnalyticsLogger.log();

                                return 0;

                            }

                            closeBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);

                        }

                        byte[] imageBuffer = null;

                        AppConfig.getInstance();
                        int rotation = AppConfig.getDisplayRotation(activity);

                        String key = null;

                        if (((promoRowData.portraitImageUrl != null) && (promoRowData.portraitImageUrl.length() > 0))
                                || ((promoRowData.landscapeImageUrl != null) && (promoRowData.landscapeImageUrl.length() > 0))) {
                            // ROTATION_0 prefers the portrait URL and ROTATION_90 prefers the
                            // landscape one, each falling back to the other. Any other rotation
                            // leaves key null, as does a config with neither URL.
                            switch (rotation) {
                                case Surface.ROTATION_0:
                                    // portrait
                                    if ((promoRowData.portraitImageUrl != null) && (promoRowData.portraitImageUrl.length() > 0)) {
                                        key = promoRowData.portraitImageUrl;
                                    } else {
                                        key = promoRowData.landscapeImageUrl;
                                    }
                                    break;
                                case Surface.ROTATION_90:
                                    // landscape
                                    if ((promoRowData.landscapeImageUrl != null) && (promoRowData.landscapeImageUrl.length() > 0)) {
                                        key = promoRowData.landscapeImageUrl;
                                    } else {
                                        key = promoRowData.portraitImageUrl;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A missing background also returns 0 with the request still queued and no
                        // view attached.
                        imageBuffer = PromotionCache.getCachedResource(key);

                        if (imageBuffer == null) {

                            new StringBuilder().append(name).append(" background image is null...");
                            AnalyticsLogger.log();
                            return 0;

                        }

                        // decodeByteArray returns null for bytes it cannot decode, which is
                        // handled the same way as a missing image.
                        backgroundBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
                        if (backgroundBitmap == null) {

                            new StringBuilder().append(name).append(" invalid backgroundImage").append(imageBuffer.length);
                            AnalyticsLogger.log();
                            return 0;

                        }

                        Point size;

                        // Display.getSize exists from API 13 (HONEYCOMB_MR2). Older devices read
                        // the same pixel size from DisplayMetrics.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            size = new Point();
                            final Display display = activity.getWindowManager().getDefaultDisplay();
                            display.getSize(size);
                        } else {
                            final Display display = activity.getWindowManager().getDefaultDisplay();
                            final DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            size = new Point(metrics.widthPixels, metrics.heightPixels);
                        }

                        int screenWidth = size.x;
                        int screenHeight = size.y;
                        // This is height over width of the decoded bitmap; a 600x900 image gives
                        // 1.5.
                        float hToWRatio = (float) backgroundBitmap.getHeight() / backgroundBitmap.getWidth();

                        float resizeRatio = 0;
                        if (rotation == Surface.ROTATION_0) { // portrait
                            // Any rotation other than ROTATION_0 or ROTATION_90 leaves resizeRatio
                            // at 0, which gives a 0x0 image.
                            resizeRatio = position.portImgHorizontalRatio;
                        } else if (rotation == Surface.ROTATION_90) { // landscape
                            resizeRatio = position.landImgHorizontalRatio;
                        }

                        // The width is a share of the screen width and the height keeps the
                        // image's aspect. On a 1080x1920 portrait screen with ratio 0.8 and aspect
                        // 1.5, this gives 864x1296.
                        imgWidth = (int) (screenWidth * resizeRatio);
                        imgHeight = (int) (imgWidth * hToWRatio);

                        // If the image would be taller than the screen, the height is capped and
                        // the width shrunk to keep the aspect. With ratio 1.0 and aspect 2.5,
                        // 1080x2700 becomes 768x1920.
                        if (imgHeight > screenHeight) {
                            imgHeight = screenHeight;
                            imgWidth = (int) (imgHeight / hToWRatio);
                        }

                        itemMargin = screenHeight;
                        // The margin is a fraction of screen height; position.margin 0.1 on a 1920
                        // px screen gives 192 px.
                        itemBottom = (itemMargin) * position.margin;

                        promoView = new RelativeLayout(activity);
                        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        final RelativeLayout.LayoutParams iv_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        iv_params.width = imgWidth;
                        iv_params.height = imgHeight;

                        if (!isPopup) {
                            // /위치 보정
                            if (position.marginType.equalsIgnoreCase("bottom")) {
                                iv_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);// center_horizontal
                                iv_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                iv_params.bottomMargin = (int) itemBottom;
                            } else {
                                iv_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);// center_horizontal
                                iv_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                iv_params.bottomMargin = (int) itemBottom;
                            }
                        } else {
                            // A popup is centered both ways, and its margin values are not used.
                            iv_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);// center_in_parent
                        }

                        imageView.setLayoutParams(iv_params);
                        imageView.setImageBitmap(backgroundBitmap);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Ids 1 to 4 are RelativeLayout anchors inside this container: the close
                        // button and the checkbox align to the image (1), and the text aligns to
                        // the checkbox (3).
                        imageView.setId(1);
                        promoView.addView(imageView);

                        if (isPopup) {
                            // From here on, screenHeight holds the shorter screen side, so the
                            // close button and the checkbox get the same size in both
                            // orientations.
                            if (screenWidth < screenHeight) {
                                screenHeight = screenWidth;
                            }

                            final ImageButton crossBtn = new ImageButton(activity);

                            final RelativeLayout.LayoutParams cb_params = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                            // On a 1080x1920 screen, ph is 97, so the button is 194 px square. ih
                            // becomes 48, and the negative margins push the button 48 px past the
                            // image's top-right corner.
                            final int ph = (int) (screenHeight * 0.09F);
                            cb_params.height = (int) (ph * 2.0F);
                            cb_params.width = cb_params.height;

                            ih = cb_params.height / 4;

                            cb_params.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                            cb_params.addRule(RelativeLayout.ALIGN_TOP, 1);
                            cb_params.setMargins(0, -ih, -ih, 0);

                            // In Android's "#AARRGGBB" form, alpha 00 makes the button background
                            // fully transparent, so only the icon shows.
                            crossBtn.setBackgroundColor(Color.parseColor("#00FF00FF"));
                            // The close icon is scaled to ph by ph pixels, half the button's side.
                            final Bitmap bitmap = Bitmap.createScaledBitmap(closeBitmap, ph, ph, true);
                            crossBtn.setImageBitmap(bitmap);
                            crossBtn.setLayoutParams(cb_params);
                            crossBtn.setId(2);
                            crossBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View arg0) {
                                    // The closure keeps the animationCode the view was first built
                                    // with. A reused container therefore exits with that
                                    // animation, not the one from the latest show.
                                    PromotionViewManager.this.show(name, false, animationCode, null, 0, false);
                                }
                            });

                            promoView.addView(crossBtn);

                            if (promoRowData.isPromo()) {

                                if (promoRowData.isRepeatImpression.equalsIgnoreCase("y")) {

                                    // repeatOptionText must parse as an int, or Integer.parseInt
                                    // throws NumberFormatException and the build stops. A value of
                                    // 1 hides the promotion for 24 hours, and any other value
                                    // hides it for good.
                                    final int repeatOptionText = Integer.parseInt(promoRowData.repeatOptionText);
                                    final String repeatOptionSentence = promoRowData.repeatOptionSentence;
                                    final String promoOptionColor = promoRowData.repeatOptionColor;
                                    PromotionCache.getInstance();

                                    final ImageView repeatCheckBox = new ImageView(activity);
                                    final RelativeLayout.LayoutParams rc_params = new RelativeLayout.LayoutParams(
                                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                                    // With a shorter side of 1080, itemMargin is 54, the checkbox
                                    // is 81 px square and padding is 13 px. The box sits at the
                                    // image's bottom-left corner.
                                    itemMargin = (int) (screenHeight * 0.05F);
                                    itemBottom = itemMargin * 1.5f;
                                    final int padding = ((int) itemBottom - itemMargin) / 2;

                                    rc_params.width = (int) itemBottom;
                                    rc_params.height = (int) itemBottom;
                                    rc_params.addRule(RelativeLayout.ALIGN_LEFT, 1);
                                    rc_params.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                                    repeatCheckBox.setPadding(padding, padding, padding, padding);

                                    repeatCheckBox.setBackgroundColor(Color.parseColor("#00FF00FF"));

                                    // The initial icon shows the visibility stored under
                                    // buildKey, where clicks write it.
                                    if (PromotionCache.isPromotionVisible(PromotionViewManager.buildKey(promoRowData))) {
                                        repeatCheckBox.setImageBitmap(PromotionCache.getUncheckedBitmap());
                                    } else {
                                        repeatCheckBox.setImageBitmap(PromotionCache.getCheckedBitmap());
                                    }

                                    repeatCheckBox.setLayoutParams(rc_params);
                                    repeatCheckBox.setId(3);
                                    repeatCheckBox.setOnClickListener(new View.OnClickListener() {
                                        // The count belongs to this listener, so it survives when
                                        // the container is reused. Odd counts show the checked
                                        // icon and store a hidden state, and even counts restore
                                        // visible.
                                        int clickcount = 0;

                                        @Override
                                        public void onClick(final View v) {
                                            this.clickcount++;

                                            if (this.clickcount % 2 == 0) {
                                                repeatCheckBox.setImageBitmap(PromotionCache.getUncheckedBitmap());
                                                PromotionCache.setPromotionVisibility(
                                                        PromotionViewManager.buildKey(promoRowData),
                                                        PromotionCache.visible);
                                            } else {
                                                repeatCheckBox.setImageBitmap(PromotionCache.getCheckedBitmap());

                                                if (repeatOptionText == 1) {
                                                    PromotionCache.setPromotionVisibility(
                                                            PromotionViewManager.buildKey(promoRowData),
                                                            PromotionCache.invisible24Hr);
                                                } else {
                                                    PromotionCache.setPromotionVisibility(
                                                            PromotionViewManager.buildKey(promoRowData),
                                                            PromotionCache.invisibleForever);

                                                }

                                            }

                                        }

                                    });

                                    promoView.addView(repeatCheckBox);

                                    // Red is the default. Only "white" and "black", in any case,
                                    // change the color.
                                    int color = Color.RED;

                                    if (promoOptionColor.equalsIgnoreCase("white")) {
                                        color = Color.WHITE;
                                    } else if (promoOptionColor.equalsIgnoreCase("black")) {
                                        color = Color.BLACK;
                                    }

                                    final TextView tv_content = new TextView(activity);
                                    final RelativeLayout.LayoutParams repeateText_params = new RelativeLayout.LayoutParams(
                                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                                    itemMargin = (int) (screenHeight * 0.05F);
                                    itemBottom = itemMargin * 1.5f;
                                    // This repeats the checkbox arithmetic, so the text's top,
                                    // right and bottom padding (13 px in the 1080 example) matches
                                    // the box's padding.
                                    ih = ((int) itemBottom - itemMargin) / 2;

                                    // The sentence sits to the right of the checkbox (id 3), lined
                                    // up with its baseline and bottom.
                                    repeateText_params.addRule(RelativeLayout.RIGHT_OF, 3);
                                    repeateText_params.addRule(RelativeLayout.ALIGN_BASELINE, 3);
                                    repeateText_params.addRule(RelativeLayout.ALIGN_BOTTOM, 3);
                                    tv_content.setPadding(0, ih, ih, ih);
                                    tv_content.setLayoutParams(repeateText_params);
                                    tv_content.setId(4);
                                    tv_content.setText(repeatOptionSentence);
                                    tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    tv_content.setTextColor(color);
                                    tv_content.setTypeface(null, Typeface.BOLD);

                                    promoView.addView(tv_content);

                                }

                                // A tap first reports a campaign click. For landing types other
                                // than SPECIAL, it then opens the URL in a browser, casting the
                                // view's context to the Activity it was built on.
                                if (!StringUtils.isEmpty(promoRowData.landingUrl)) {

                                    imageView.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(final View v) {

                                            if (promoRowData != null) {

                                                Analytics.sendCampaignClick(String.valueOf(promoRowData.campaignId));
                                                final String url = promoRowData.landingUrl;

                                                if (promoRowData.landingType == Promotion.LandingType.SPECIAL) {
                                                    if (PromotionViewManager.this.listener != null && url != null) {
                                                    }
                                                } else {
                                                    if (url != null) {
                                                        BrowserLauncher.openUrlInBrowser((Activity) v.getContext(), url);
                                                    }
                                                }

                                            }
                                        }
                                    });
                                } else {
                                    // Popups without a landing URL are not clickable, and neither
                                    // are reward popups in the branch below.
                                    imageView.setOnClickListener(null);
                                }

                            } else {

                                imageView.setOnClickListener(null);
                            }

                        } else {
                            // A non-popup is clickable only for a promo with a landing URL;
                            // rewards never open a page.
                            if (promoRowData.isPromo() && !StringUtils.isEmpty(promoRowData.landingUrl)) {
                                imageView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(final View v) {

                                        if (promoRowData != null) {

                                            Analytics.sendCampaignClick(String.valueOf(promoRowData.campaignId));
                                            final String url = promoRowData.landingUrl;

                                            if (promoRowData.landingType == Promotion.LandingType.SPECIAL) {
                                                if (PromotionViewManager.this.listener != null && url != null) {
                                                }
                                            } else {
                                                if (url != null) {
                                                    BrowserLauncher.openUrlInBrowser((Activity) v.getContext(), url);
                                                }
                                            }

                                        }

                                    }

                                });
                            } else {
                                imageView.setOnClickListener(null);
                            }
                        }

                        // The string tag marks the view as built but not yet animated in; the
                        // switch below replaces it with 0 on show.
                        promoView.setTag("container");
                        synchronized (this) {
                            // A name rebuilt on a different Activity replaces the old entry, so
                            // only the most recent build of each name is cached.
                            this.containers.put(name, promoView);
                        }

                        // report
                        if (this.listener != null) {
                            // The listener is told each time a container is built for the name,
                            // not on reuse.
                            this.listener.onResult(name);
                        }
                    }

                    // A View can have only one parent, and addContentView throws if the reused
                    // view is still attached elsewhere. It is detached first.
                    if (promoView.getParent() != null) {

                        ((ViewGroup) promoView.getParent()).removeView(promoView);

                    }

                    promoView.invalidate();
                    // The view is added above the Activity's content with fill-parent params, so
                    // the RelativeLayout rules position the children against the whole window.
                    activity.addContentView(promoView, rlp);

                } else {
                    throw new Error("cannot find activity!");
                }

            } else {
                // Once the polling thread reports promotions loaded, the name is known to be
                // absent, so its entry is dropped and 28677 is returned. Otherwise the entry stays
                // queued and 28674 is returned.
                if (promotionManager.pollingThread != null && promotionManager.pollingThread.promotionLoaded) {
                    AnalyticsLogger.log();
                    this.removeFromQueue(name);
                    return 28677;
                }
                AnalyticsLogger.log();
                return 28674;
            }
        } else {
            // On dismiss, the view comes from the cache; if the name was never built, promoView is
            // null and the call returns 0 without doing anything.
            promoView = (RelativeLayout) this.getContainer(name);
        }

        if (promoView != null) {
            // Any pending auto-dismiss is cancelled on both show and dismiss, so a timer started
            // for an earlier view cannot close this one.
            this.handler.removeCallbacksAndMessages(null);

            final ViewManager manager = (ViewManager) promoView.getParent();

            // A view with no parent is already off screen. Returning here skips both the exit
            // animation and the queue advance in removeContainer.
            if (manager == null) {
                return 0;
            }

            // Copied to a final local so that the animation listeners can pass it to
            // removeContainer.
            final RelativeLayout view = promoView;

            promoView.clearAnimation();
            final AnimationType animation = AnimationType.fromCode(animationCode);
            switch (animation) {
                case ANIMATION_SLIDE:
                    if (show) {
                        // The tag is set before the animation starts, so show() already treats the
                        // view as on screen during its entrance.
                        promoView.setTag(0);
                        // The offsets are absolute pixels. The view enters from 1001 px below its
                        // place over 250 ms, and on dismiss it slides 800 px down before
                        // removeContainer runs.
                        final Animation animSlide = new TranslateAnimation(1f, 1f, 1001f, 1f);
                        animSlide.setDuration(250);

                        promoView.startAnimation(animSlide);
                    } else {
                        final Animation animSlide = new TranslateAnimation(1f, 1f, 1f, 800f);
                        animSlide.setDuration(250);
                        animSlide.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(final Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(final Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                PromotionViewManager.this.removeContainer(manager, view);
                            }

                        });
                        promoView.startAnimation(animSlide);
                    }
                    break;
                case ANIMATION_FADE:
                    if (show) {
                        promoView.setTag(0);
                        // Fading in takes 500 ms and slows at the end; the exit fade speeds up and
                        // detaches the view when it ends.
                        final Animation animFadeBackground = new AlphaAnimation(0.0f, 1f);
                        animFadeBackground.setInterpolator(new DecelerateInterpolator());
                        animFadeBackground.setDuration(500);
                        promoView.startAnimation(animFadeBackground);
                    } else {
                        final Animation animFadeBackground = new AlphaAnimation(1f, 0f);
                        animFadeBackground.setInterpolator(new AccelerateInterpolator());
                        animFadeBackground.setDuration(500);
                        animFadeBackground.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(final Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(final Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                PromotionViewManager.this.removeContainer(manager, view);
                            }
                        });
                        promoView.startAnimation(animFadeBackground);
                    }
                    break;
                case ANIMATION_NONE:
                    if (show) {
                        promoView.setTag(0);
                    } else {
                        // With no animation, removal and the start of the next queued request
                        // happen synchronously inside this dismiss call.
                        this.removeContainer(manager, view);
                    }
                    break;
            }

            if (show) {
                // Impressions are reported on every show, including shows that reuse a container.
                // The payload's seqId is set to promoId2 before executePromotion sends it.
                if (promoRowData.isPromo()) {
                    final JsonPayload payload = PromotionManager.buildPromotionPayload(promoRowData.promoId2, false);
                    payload.seqId = promoRowData.promoId2;
                    promotionManager.executePromotion(payload);

                    Analytics.sendCampaignHit(String.valueOf(promoRowData.campaignId));

                    // A non-repeatable promo is hidden permanently as soon as it is shown, so the
                    // next show() for it returns 28676.
                    if (promoRowData.isRepeatImpression.equalsIgnoreCase("n")) {
                        PromotionCache.setPromotionVisibility(PromotionViewManager.buildKey(promoRowData),
                                PromotionCache.invisibleForever);
                    }

                } else {
                    // 이미노출타입으로 저장하면 다시 노출되지 않는다.
                    PromotionCache.setPromotionVisibility(PromotionViewManager.buildKey(promoRowData),
                            PromotionCache.invisibleForever);
                    // A reward also hides the promo with the same promoId2 by writing the key
                    // format from buildKey with type "promo".
                    final String deviceId = DeviceInfo.getUserId();
                    PromotionCache.setPromotionVisibility(String.format("%d_%s_%s", promoRowData.promoId2, "promo", deviceId),
                            PromotionCache.invisibleForever);

                }
            }

            if (show) {
                // A positive delay schedules a dismiss that many milliseconds later, with enqueued
                // set. A delay of 5000 closes the view after 5 s unless another updateContainer
                // call clears the handler first.
                if (autoDismissMillis > 0) {
                    this.handler.removeCallbacksAndMessages(null);
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PromotionViewManager.this.show(name, false, animationCode, null, 0, true);
                        }
                    }, autoDismissMillis);
                }
            }
        }

        return 0;
    }

    private void removeContainer(final ViewManager manager, final ViewGroup view) {
        // Tag 1 tells show() that no view is on screen, so the request promoted below is not held
        // back with 28674.
        view.setTag(1);
        manager.removeView(view);
        // By now the dismissed entry has already been removed by show(false), so the head is the
        // next request. Heads whose Activity is gone are dropped, as updateContainer needs one.
        QueuedPromotion entry = this.getCurrentEntry();
        Activity activity = null;
        // getActivity() returns null for collected Activities. Those heads are removed so that the
        // request passed to show() has a live Activity; updateContainer throws an Error when given
        // none.
        while (entry != null && (activity = entry.getActivity()) == null) {
            this.removeFromQueue(entry.name);
            entry = this.getCurrentEntry();
        }
        if (entry != null) {
            // enqueued=true stops show() from appending the head a second time. It also skips the
            // tail-duplicate check, because the entry is already queued.
            this.show(entry.name, true, entry.animationCode, activity, entry.delay, true);
        }
    }

    /**
     * Check the queue status (consider this method as a read-only check)
     */
    public final boolean isQueued(final String name) {
        synchronized (this) {
            // The match can be at any position, so a waiting request counts as queued just like
            // the head.
            return this.findEntry(name) != null;
        }
    }

    private Promotion getPromotion(final String name) {
        // This read is not synchronized, unlike the queue and container accessors.
        return this.promotions.get(name);
    }

    /**
     * Get the first queued promotion (meaning, the one that should be shown).
     */
    public final QueuedPromotion getCurrentEntry() {
        synchronized (this) {
            QueuedPromotion result = null;
            if (this.queue.size() > 0) {
                // The head stays in place until show(false) or removeContainer removes it, so
                // repeated calls return the same entry.
                result = this.queue.get(0);
            }
            return result;
        }
    }

    /**
     * Retrieve the queued promotion including checking all entries in the list
     */
    public final QueuedPromotion findEntry(final String name) {
        synchronized (this) {
            QueuedPromotion entry = null;
            // This is a linear scan that returns the first match. name must not be null, since
            // name.equals would throw.
            for (final Iterator<QueuedPromotion> iterator = this.queue.iterator(); iterator.hasNext();) {
                entry = iterator.next();
                if (name.equals(entry.name)) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Removes the named promotion from the queue.
     */
    public final int removeFromQueue(final String name) {
        // Only the first match is removed, so with [A, B, A] removing A leaves [B, A]. A returned
        // index of 0 tells show() that the removed entry was the head.
        synchronized (this) {
            final int count = this.queue.size();
            for (int i = 0; i < count; ++i) {
                final QueuedPromotion entry = this.queue.get(i);
                if (name.equals(entry.name)) {
                    this.queue.remove(i);
                    return i;
                }
            }
            // If we reach here then nothing was removed
            return -1;
        }
    }
}
