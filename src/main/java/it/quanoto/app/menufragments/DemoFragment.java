package it.quanoto.app.menufragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.impl.GridClusteringStrategy;
import com.androidmapsextensions.impl.MarkerManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import it.quanoto.app.BaseFragment;
import it.quanoto.app.MainActivity;
import it.quanoto.app.MainClusterOptionsProvider;
import it.quanoto.app.NotificationActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.Event;
import it.quanoto.app.beans.Flock;
import it.quanoto.app.beans.FlockMessage;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.beans.Loc;
import it.quanoto.app.beans.LocalFilter;
import it.quanoto.app.beans.Message;
import it.quanoto.app.beans.NotificationInfo;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.beans.PlaceShouts;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.event.EventDetailActivity;
import it.quanoto.app.event.EventSlidingFragment;
import it.quanoto.app.flocks.MyFlockActivity;
import it.quanoto.app.friends.MapFriendFragment;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.shout.ShoutActivity;
import it.quanoto.app.shout.ShoutDetailActivity;
import it.quanoto.app.shout.SlidingFragment;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most methods read the map field inherited from BaseFragment, and setUpMap installs all of its
 * listeners, so the methods that add or restyle markers expect setUpMap to have run first.
 */
@SuppressLint({"InflateParams", "InlinedApi"})
public class DemoFragment extends BaseFragment {

	// Grid sizes for the clustering strategy, indexed by updateClustering; setUpMap passes index
	// 3, so the grid size used is 120, and an index outside 0..4 throws.
	private static final double[] CLUSTER_SIZES = new double[] { 180, 160, 144, 120, 96 };
	private MainActivity activity;
	// True for each newly created view; ClusterFriendTask clears it after its first camera move,
	// so the automatic zoom onto friends happens once per view.
	private boolean firstCameraPosition;
	private MainClusterOptionsProvider mClusterProvider;
	private Marker myPositionMarker;
	private Marker addressMarker;
	// Set by setLocationEnabled when the map does not exist yet; setUpMap reads it later to turn
	// on the my-location layer.
	private boolean permissionGranted;
	private String searchAddress;
	private Location home;
	// Marker of the flock whose id equals activity.getMyFlock(); setFlocks resets it to null and
	// assigns it again while rebuilding, so it stays null when no such flock has a location.
	private Marker myFlockMarker;
	private RelativeLayout notificationLayout;
	private TextView notificationCountTV;
	// Set before MyFlockActivity starts and cleared in onResume; onPause keeps the "current_flock"
	// preference only while this is true.
	private boolean flockActivityVisible;
	// Each becomes true when a marker of that kind lies under 50 m from the activity's location;
	// if any is set, a tap on the own-position marker searches nearby markers instead of just
	// recentering.
	private boolean controlShouts, controlEvents, controlFriends;
	// Toggled by the control*Visibility methods; markers created later by setShouts, setEvents and
	// ClusterFriendTask take their initial visibility from these flags.
	private boolean hideShouts, hideEvents, hideFriends;
	// Place-event marker currently shown with a selected icon; handleEventSelectedMarker restores
	// its normal icon before it is replaced or cleared.
	private Marker currEventMarker;
	// Place-shout marker currently shown with pin_shout_selected; removeSelectedMarker reads it to
	// redraw the normal icon, so it must hold PlaceShouts data.
	private Marker currShoutMarker;
	// Message shown in the friend bubble by the info window adapter; it is read only when
	// friendVisible is true and currentMessageFriend is non-null.
	private Message currentMessage;
	private Friend currentMessageFriend;
	private FrameLayout eventLayout;
	private boolean eventOpened;
	private boolean filterOpened;
	// Friend photos keyed by user id, filled asynchronously by ClusterFriendTask; when a key is
	// missing the info windows fall back to the default user_image drawable.
	private Map<String, Bitmap> friendBitmap = new HashMap<String, Bitmap>();
	private RelativeLayout friendChatLayout;
	private RelativeLayout friendClusterLayout;
	private Marker friendMessageMarker;
	private boolean friendVisible;
	private TextView mFlockText;
	private Menu mMenu;
	private boolean messageVisible;
	// Single unclustered marker added by createAndMoveToPosition(Event); closeSlidingEvent removes
	// it.
	private Marker oldEventMarker;
	// Single unclustered marker added by createAndMoveToPosition(ShoutResponse); closeSlidingShout
	// removes it.
	private Marker oldShoutMarker;
	private FrameLayout shoutLayout;
	private boolean shoutOpened;
	// While true, the flock button's frame animation is started; setFlocks clears it 30 seconds
	// after the first start, so later onStart calls leave the button still.
	private boolean showAnimation;
	private int slidingHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every flag is reset here because a retained fragment instance can create its view again,
		// and each new view must start with panels closed and nothing hidden.
		activity = (MainActivity) getActivity();
		messageVisible = false;
		friendVisible = false;
		firstCameraPosition = true;
		flockActivityVisible = false;
		controlShouts = false;
		controlEvents = false;
		controlFriends = false;
		hideShouts = false;
		hideFriends = false;
		hideEvents = false;
		shoutOpened = false;
		filterOpened = false;
		eventOpened = false;
		showAnimation = true;
		firstShoutOpened = false;
		permissionGranted = false;

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.main_map, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	public void controlMenuVisibility(boolean visible) {
	}

	public Menu getMenu() {
		return mMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false for newGroup lets other handlers take that item; every other item goes
		// to the activity first, and any exception it throws is printed so the super call still
		// runs.
		if (item.getItemId() == R.id.newGroup) {

			return false;
		} else {
			try {
				activity.itemSelected(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setUpClusteringViews(view);
		// Pixels per dp, used to turn the dp sizes below into pixels.
		float density = getResources().getDisplayMetrics().density;

		shoutLayout = (FrameLayout) view.findViewById(R.id.mainShoutLayout);
		RelativeLayout.LayoutParams slideParams = (RelativeLayout.LayoutParams) shoutLayout.getLayoutParams();
		// The panel is half the screen plus 25 dp tall, and its top margin pushes it flush with
		// the bottom edge: with 1920 px and density 3 the height is 960 + 75 = 1035 and the top
		// margin 885.
		slideParams.height = (getResources().getDisplayMetrics().heightPixels / 2) + ((int) (25 * density));
		slideParams.topMargin = getResources().getDisplayMetrics().heightPixels - slideParams.height;
		shoutLayout.setLayoutParams(slideParams);
		// INVISIBLE rather than GONE keeps the panel laid out, so openSlidingShout gets a real
		// height for the start of its slide-in translation.
		shoutLayout.setVisibility(View.INVISIBLE);
		Button openShout = (Button) view.findViewById(R.id.openShoutButton);
		openShout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSlidingShout();
			}
		});

		// Same sizing as the shout panel, so both panels cover the same area and the flock button
		// margins set when either opens match.
		eventLayout = (FrameLayout) view.findViewById(R.id.mainEventsLayout);
		RelativeLayout.LayoutParams slideParams1 = (RelativeLayout.LayoutParams) eventLayout.getLayoutParams();
		slideParams1.height = (getResources().getDisplayMetrics().heightPixels / 2) + ((int) (25 * density));
		slideParams1.topMargin = getResources().getDisplayMetrics().heightPixels - slideParams1.height;
		eventLayout.setLayoutParams(slideParams1);
		eventLayout.setVisibility(View.INVISIBLE);
		Button openEvent = (Button) view.findViewById(R.id.openEventButton);
		openEvent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSlidingEvent();
			}
		});

		notificationLayout = (RelativeLayout) view.findViewById(R.id.notifLayout);
		notificationCountTV = (TextView) view.findViewById(R.id.notifCount);

		// Starting a new shout needs the own-position marker and no upload in progress. The
		// coordinates come from the stored home values when "fake_enabled" is set, otherwise from
		// the activity location. If neither applies, no lat/lon extras are sent. The result is
		// routed to the activity's onActivityResult because it starts the activity.
		RelativeLayout message = (RelativeLayout) view.findViewById(R.id.shoutText);
		message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.refresh();
				if (Constants.isUploadingShout()) {
					Toast.makeText(getActivity(), R.string.uploading_image_error, Toast.LENGTH_LONG).show();
				} else {
					if (myPositionMarker != null) {
						map.animateCamera(CameraUpdateFactory.newLatLng(myPositionMarker.getPosition()));
						SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
						Intent intent = new Intent(activity.getApplicationContext(), ShoutActivity.class);
						if (prefs.getBoolean("fake_enabled", false)) {
							// The float defaults apply only when the home keys were never stored;
							// the float is widened to double so the extra type matches the one
							// used in the other branch.
							intent.putExtra("lat", (double) prefs.getFloat("home_lat", 45.06888F));
							intent.putExtra("lon", (double) prefs.getFloat("home_lon", 7.693056F));
						} else if (activity.getLocation() != null) {
							intent.putExtra("lat", activity.getLocation().getLatitude());
							intent.putExtra("lon", activity.getLocation().getLongitude());
						}
						activity.startActivityForResult(intent, 0);
					}
				}
			}
		});

		ImageView flockBtn = (ImageView) getView().findViewById(R.id.openFlockWall);
		flockBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFlockChat();
			}
		});

		// The panel closes only when the cover animation ends, so the animation plays on the
		// button before the panel starts sliding away.
		ImageView closeShouts = (ImageView) getView().findViewById(R.id.closeShouts);
		closeShouts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnimatorSet set = Utils.getCoverAnimation(v);
				set.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						closeSlidingShout();						
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
				set.start();				
			}
		});
		
		// Hides both social post buttons and empties the local filter list on every view creation.
		controlSocialNetwork(view);
		handleFilters();
	}

	@Override
	protected void setUpMap() {
		if (permissionGranted) {
			try {
				map.setMyLocationEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		map.getUiSettings().setMapToolbarEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng position) {
			}
		});
		// Enables grid clustering with CLUSTER_SIZES[3], a grid size of 120.
		updateClustering(3, true);

		// Returning true consumes the tap and suppresses the map's default behavior, which would
		// center the marker and open its info window. Returning false, as for Flock markers, lets
		// the default info window show the title built in setFlocks. Taps on markers of any
		// unlisted kind fall through to false.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (marker == null) {
					return false;
				}
				if (marker.isCluster() || marker.getData() instanceof PlaceShouts || marker.getData() instanceof PlaceEvents || marker.getData() instanceof Flock
						|| marker.getData() instanceof ClusterFriend || marker.getData() instanceof ShoutResponse || marker.equals(myPositionMarker)
						|| marker.getData() instanceof Event) {

					if (marker.getData() instanceof PlaceShouts) {
						openSlidingShout();
						
						// Before the first slide-in animation has finished, the selection is
						// posted after 600 ms, later than the 500 ms slide, so the panel is open
						// when it arrives; after that it is posted with no delay.
						int delay = firstShoutOpened ? 0 : 600;
						final  List<ShoutResponse> listShouts = ((PlaceShouts) marker.getData()).getListShouts();
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {

								SlidingFragment fragment = (SlidingFragment) getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
								if (fragment != null) {
									fragment.shoutSelected(listShouts);
								}
							}
						}, delay);

						// The new center is moved south of the marker so it lands above the panel.
						// diff is the visible latitude span and diff2 the part of it taken by 40
						// dp. With a span of 0.08°, h = 1920 and slideH = 120, diff2 = 0.005 and
						// the offset is 0.075 / 4 = 0.01875°, putting the marker about 450 px
						// above the center.
						LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
						int h = getResources().getDisplayMetrics().heightPixels;

						int slideH = (int) (getResources().getDisplayMetrics().density * 40);
						double diff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
						double diff2 = (slideH * diff) / h;
						map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude - ((diff - diff2) / 4), marker.getPosition().longitude)));

						BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_shout_selected);
						marker.setIcon(icon);
						// The previous selection's icon is restored before currShoutMarker is
						// overwritten, because removeSelectedMarker reads that field.
						if (currShoutMarker != null && !currShoutMarker.equals(marker)) {
							removeSelectedMarker();
						}
						currShoutMarker = marker;
					}
					// A ShoutResponse marker carries a single shout, so it is handed to the panel
					// right away as a one-element list, with no delay and no icon change.
					if (marker.getData() instanceof ShoutResponse) {
						openSlidingShout();
						SlidingFragment fragment = (SlidingFragment) getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
						if (fragment != null) {
							List<ShoutResponse> list = new ArrayList<ShoutResponse>();
							list.add((ShoutResponse) marker.getData());
							fragment.shoutSelected(list);
						}
						
						LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
						int h = getResources().getDisplayMetrics().heightPixels;

						int slideH = (int) (getResources().getDisplayMetrics().density * 40);
						double diff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
						double diff2 = (slideH * diff) / h;
						map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude - ((diff - diff2) / 4), marker.getPosition().longitude)));
					}
					
					// Single Event markers pass mode 1 to eventSelected while PlaceEvents markers
					// pass 0 through handlePlaceEvent; both close the shout panel first so only
					// one panel is open.
					if (marker.getData() instanceof PlaceEvents) {
						handlePlaceEvent((PlaceEvents) marker.getData(), marker);
					} else if (marker.getData() instanceof Event) {
						closeSlidingShout();
						openSlidingEvent();
						
						List<Event> events = new ArrayList<Event>();
						events.add((Event) marker.getData());
						EventSlidingFragment fragment = (EventSlidingFragment) getChildFragmentManager().findFragmentById(R.id.event_slide_fragment);
						if (fragment != null) {
							fragment.eventSelected(events, 1);
						}
						
						LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
						int h = getResources().getDisplayMetrics().heightPixels;

						int slideH = (int) (getResources().getDisplayMetrics().density * 40);
						double diff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
						double diff2 = (slideH * diff) / h;
						map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude - ((diff - diff2) / 4), marker.getPosition().longitude)));
					}
					else {

						// This branch also runs for the shout markers handled above; Flock markers
						// return false here so the default info window shows.
						if (marker.getData() instanceof Flock) {
							return false;
						}
						if (marker.equals(myPositionMarker)) {
							// The own position is wrapped in a Flock because ControlMarkerClick
							// searches around a Flock location. executeOnExecutor exists from API
							// 11, which is the first level above GINGERBREAD_MR1. The thread pool
							// keeps the task from queuing behind other AsyncTasks, which run
							// serially by default from that level on.
							if (controlFriends || controlShouts || controlEvents) {
								Flock f = new Flock();
								Loc loc = new Loc();
								loc.setLat((float) myPositionMarker.getPosition().latitude);
								loc.setLng((float) myPositionMarker.getPosition().longitude);
								f.setLoc(loc);
								ControlMarkerClick task = new ControlMarkerClick(DemoFragment.this, map.getCameraPosition().zoom);
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, f);
								} else {
									task.execute(f);
								}
							} else {
								// A zoom of 0 tells handleMapButton to keep the current zoom.
								handleMapButton(activity.getWorkerFragment().getLocation(), 0);
							}
						} else if (marker.isCluster() && marker.getClusterGroup() >= 2) {
							float current = map.getCameraPosition().zoom;
							LatLng latLng = marker.getPosition();
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, current + 1));
						}
					}

					return true;
				}
				return false;
			}
		});

		// Returning null from getInfoWindow makes the map use its default frame around the view
		// returned by getInfoContents; returning null from both gives the default info window for
		// all other markers.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			private TextView tv = new TextView(activity);
			{
				tv.setTextColor(Color.BLACK);
			}

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// Only Flock members are summed. With a filter, count adds the filtered members
				// and tot all people, so flocks with 3 of 10 and 2 of 10 show count 5 and 5 × 100
				// / 20 = 25 percent. Without a filter, count is the total people.
				if (marker.isCluster()) {
					List<Marker> markers = marker.getMarkers();
					int count = 0;
					int tot = 0;
					for (int i = 0; i < markers.size(); i++) {
						Marker m = markers.get(i);
						if (m.getData() != null && m.getData().getClass().equals(Flock.class)) {
							Flock g = (Flock) m.getData();
							if (g.isFilterActive()) {
								count += g.getFiltered();
								tot += g.getPeoplesnumber();
							} else {
								count += g.getPeoplesnumber();
							}
						}
					}
					String text;
					if (activity.isFilterActive()) {
						text = getString(R.string.group_cluster_info_filtered, markers.size(), count, count * 100 / tot);
					} else {
						text = getString(R.string.group_cluster_info, markers.size(), count);
					}
					tv.setText(text);
					return tv;
				}
				// The bubble appears when a friend message is visible and either the cluster's
				// first friend wrote it or the cluster holds several friends; otherwise a pin view
				// shows the first friend's name, or the phone number when the name is null.
				if (marker.getData() instanceof ClusterFriend) {
					ClusterFriend cluster = (ClusterFriend) marker.getData();
					Friend f = cluster.getFriendList().get(0);
					LayoutInflater inflater = getActivity().getLayoutInflater();
					if (friendVisible && currentMessageFriend != null
							&& (f.getUserID().equalsIgnoreCase(currentMessageFriend.getUserID()) || cluster.getFriendList().size() > 1)) {
						friendMessageMarker = marker;
						View mexView = inflater.inflate(R.layout.map_message_bubble, null);
						mexView.setBackgroundColor(Color.WHITE);
						mexView.setVisibility(View.VISIBLE);
						TextView text = (TextView) mexView.findViewById(R.id.mexText);
						String val;
						// A message of type "DRIN", compared ignoring case, shows a fixed
						// localized text instead of the message body.
						if (currentMessage.getType().equalsIgnoreCase("DRIN")) {
							val = getString(R.string.drin_message);
						} else {
							val = currentMessage.getText();
						}
						text.setText(val);
						ImageView closeBubble = (ImageView) mexView.findViewById(R.id.closeBubble);
						closeBubble.setVisibility(View.GONE);
						ImageView image = (ImageView) mexView.findViewById(R.id.mexFriendImage);
						float density = getResources().getDisplayMetrics().density;
						if (friendBitmap.get(currentMessage.getUserID()) == null) {
							BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.user_image);
							image.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), (int) (40 * density), (int) density));
						} else {
							image.setImageBitmap(Utils.getRoundedBitmap(friendBitmap.get(currentMessage.getUserID()), (int) (40 * density), (int) density));
						}
						TextView name = (TextView) mexView.findViewById(R.id.mexFriendName);
						name.setText(currentMessageFriend.getName());
						return mexView;
					} else {
						View pinView = inflater.inflate(R.layout.friend_map_pin, null);
						TextView name = (TextView) pinView.findViewById(R.id.name);
						name.setText(f.getName() != null ? f.getName() : f.getTel());
						ImageView iv = (ImageView) pinView.findViewById(R.id.userImage);
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						float density = getResources().getDisplayMetrics().density;
						if (friendBitmap.get(f.getUserID()) == null) {
							BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.user_image);
							iv.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), (int) (60 * density), (int) (2 * density)));
						} else {
							iv.setImageBitmap(Utils.getRoundedBitmap(friendBitmap.get(f.getUserID()), (int) (60 * density), (int) (2 * density)));
						}
						return pinView;
					}
				}
				return null;
			}
		});

		// Tapping a cluster's info window fits the camera to all member positions with padding;
		// tapping a single shout's window opens the poll dialog, whose three buttons carry the
		// shout as tag for pollClick.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (marker.isCluster()) {
					List<Marker> markers = marker.getMarkers();
					LatLngBounds.Builder builder = LatLngBounds.builder();
					for (Marker m : markers) {
						builder.include(m.getPosition());
					}
					LatLngBounds bounds = builder.build();
					map.animateCamera(
							CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.padding)));
				} else if (marker.getData() instanceof ShoutResponse) {
					ShoutResponse data = (ShoutResponse) marker.getData();
					View v = activity.getLayoutInflater().inflate(R.layout.add_poll, null);
					ImageView iv = (ImageView) v.findViewById(R.id.okBtn);
					iv.setTag(data);
					iv.setOnClickListener(pollClick);
					
					iv = (ImageView) v.findViewById(R.id.koBtn);
					iv.setTag(data);
					iv.setOnClickListener(pollClick);
					
					iv = (ImageView) v.findViewById(R.id.bahBtn);
					iv.setTag(data);
					iv.setOnClickListener(pollClick);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setView(v);
					builder.show();
				}
			}
		});
		// The latitude span is recorded only when the zoom is exactly 13, for example after an
		// animation to zoom 13 ends; handlePosition uses it to offset the target while the camera
		// is still zoomed out.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				if (cameraPosition.zoom == 13f) {
					LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
					diffAtZoom13 = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
				}
			}
		});
		
		home = new Location("test");
		updateHome(false);
	}

	// Before the map exists the request is only remembered, for setUpMap; afterwards it is applied
	// at once, with the same guard against a missing permission.
	public void setLocationEnabled() {
		if (map == null) {
			permissionGranted = true;
		} else {
			try {
				map.setMyLocationEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// A null location does nothing. A zoom of 0 keeps the current zoom. The target is read right
	// after the animation starts, so it is still the old center. Within 20 m of the location the
	// dialog step runs at once, otherwise after 800 ms, for example when the camera must travel 1
	// km.
	private void handleMapButton(Location loc, float zoom) {
		if (loc != null) {
			LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
			if (zoom == 0f) {
				map.animateCamera(CameraUpdateFactory.newLatLng(ll));
			} else {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, zoom));
			}
			LatLng target = map.getCameraPosition().target;

			Location loc2 = new Location("test");
			loc2.setLatitude(target.latitude);
			loc2.setLongitude(target.longitude);

			int delay = 800;
			if (loc.distanceTo(loc2) < 20) {
				delay = 0;
			}
			home.equals(loc);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					showMyPositionDialog();
				}
			}, delay);
		}
	}

	// False until the first slide-in of the shout panel finishes; the marker click handler uses it
	// to choose the 600 ms delay.
	private boolean firstShoutOpened;

	@Override
	public void onStart() {
		super.onStart();

		ImageView flockBtn = (ImageView) getView().findViewById(R.id.openFlockWall);
		// The button drawable must be an AnimationDrawable, or this cast throws.
		AnimationDrawable animation = (AnimationDrawable) flockBtn.getDrawable();
		if (flockBtn.getVisibility() == View.VISIBLE) {
			// The animation restarts only while the 30 second window set up in setFlocks has not
			// yet expired.
			if (showAnimation) {
				animation.start();
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		ImageView flockBtn = (ImageView) getView().findViewById(R.id.openFlockWall);
		AnimationDrawable animation = (AnimationDrawable) flockBtn.getDrawable();
		if (flockBtn.getVisibility() == View.VISIBLE) {
			// Stopped only while the button is shown; a hidden button's animation was already
			// stopped by setFlocks.
			animation.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		flockActivityVisible = false;

		SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		// The flock id is stored while the map is in front; onPause removes it unless the flock
		// chat was opened from here.
		prefs.edit().putString("current_flock", activity.getWorkerFragment().getCurrentFlockId()).apply();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!flockActivityVisible) {
			SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
			prefs.edit().remove("current_flock").apply();

		}
	}

	// One CircleOptions object is reused: each center, data and radius call changes it before the
	// next addCircle, so the second circle takes the new values.
	public void addCircles() {
		float strokeWidth = getResources().getDimension(R.dimen.circle_stroke_width);
		CircleOptions options = new CircleOptions().strokeWidth(strokeWidth);
		map.addCircle(options.center(new LatLng(0, 0)).data("first circle").radius(2e6));
		map.addCircle(options.center(new LatLng(30, 30)).data("second circle").radius(1e6));
	}

	private void setUpClusteringViews(View view) {
	}

	// Without a map this does nothing. A new provider is created on each enabled call, and markers
	// are added dynamically, so only those near the visible area are materialized.
	void updateClustering(int clusterSizeIndex, boolean enabled) {
		if (map != null) {
			ClusteringSettings clusteringSettings = new ClusteringSettings();
			clusteringSettings.addMarkersDynamically(true);
			if (enabled) {
				mClusterProvider = new MainClusterOptionsProvider(getResources());
				clusteringSettings.clusterOptionsProvider(mClusterProvider);
				double clusterSize = CLUSTER_SIZES[clusterSizeIndex];
				clusteringSettings.clusterSize(clusterSize);
			} else {
				clusteringSettings.enabled(false);
			}
			map.setClustering(clusteringSettings, null);
		}
	}

	// Nothing is drawn without a view. Flock markers are removed by exact class before the new
	// ones are added. The marker list is copied so removal does not change the list being
	// iterated.
	public void setFlocks(Flock[] groups) {

		if (getView() != null) {
			List<Marker> list = new ArrayList<Marker>(map.getMarkers());
			for (Marker m : list) {
				if (m.getData() != null) {
					if (Flock.class.equals(m.getData().getClass())) {
						m.remove();
					}
				}
			}

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(getResources().getDimension(R.dimen.text_size));
			paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);

			Rect bounds = new Rect();
			Bitmap base;
			if (activity.isFilterActive()) {
				// The decoded resource is copied for each flock as a mutable ARGB_8888 bitmap,
				// because a Canvas can draw only on a mutable bitmap and each pin needs its own
				// count.
				base = BitmapFactory.decodeResource(getResources(), R.drawable.pin_flock_filtered);
			} else {
				base = BitmapFactory.decodeResource(getResources(), R.drawable.pin_flock);
			}

			myFlockMarker = null;
			ImageView flockBtn = (ImageView) getView().findViewById(R.id.openFlockWall);
			SharedPreferences prefs = activity.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
			for (int i = 0; i < groups.length; i++) {
				Flock g = groups[i];
				g.setFilterActive(activity.isFilterActive());
				Loc loc = g.getLoc();
				if (loc != null) {
					MarkerOptions options = new MarkerOptions();
					Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);

					String text;
					if (g.isFilterActive()) {
						text = String.valueOf(g.getFiltered());
					} else {
						text = String.valueOf(g.getPeoplesnumber());
					}

					// With center alignment x is the bitmap's middle. y is the baseline that
					// centers the text's real bounds vertically: for a 100 px tall pin and bounds
					// from -20 to 0, y = (100 - 20) / 2 + 20 = 60, so the glyphs span 40 to 60.
					paint.getTextBounds(text, 0, text.length(), bounds);
					float x = ((float) bitmap.getWidth()) / 2;
					float y = (((float) bitmap.getHeight() - (float) bounds.height()) / 2) - bounds.top;

					String snippet;
					boolean isMine = false;
					if (g.isFilterActive()) {
						int perc = g.getFiltered() * 100 / g.getPeoplesnumber();
						if (g.getFiltered() == 1) {
							snippet = String.format(getString(R.string.group_info_filtered_1), perc);
						} else {
							snippet = String.format(getString(R.string.group_info_filtered_more), g.getFiltered(), perc);
						}
					} else {
						if (g.getPeoplesnumber() == 1) {
							snippet = getString(R.string.group_info_1);
						} else {
							snippet = String.format(getString(R.string.group_info_more), g.getPeoplesnumber());
						}

						// The own flock is detected only when no filter is active; with more than
						// one member the chat button is shown and the flock id stored, otherwise
						// it is hidden and the id removed.
						if (g.get_id().equals(activity.getMyFlock())) {
							isMine = true;
							if (g.getPeoplesnumber() > 1) {
								flockBtn.setVisibility(View.VISIBLE);
								prefs.edit().putString("current_flock", activity.getWorkerFragment().getCurrentFlockId()).apply();
							} else {

								flockBtn.setVisibility(View.GONE);
								prefs.edit().remove("current_flock").apply();
							}
						}

					}
					Canvas canvas = new Canvas(bitmap);
					canvas.drawText(text, x, y, paint);
					BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
					// Flock markers use cluster group 1, which the marker click handler does not
					// zoom into.
					Marker marker = map.addMarker(options.position(new LatLng(loc.getLat(), loc.getLng())).title(snippet).icon(icon).data(g)
							.clusterGroup(1));
					if (isMine) {
						myFlockMarker = marker;
					}
				}
			}
			if (myFlockMarker != null) {
				// 400 ms after the markers are added, the grid strategy's controlClustering is
				// invoked.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						MarkerManager mgr = map.getMarkerManager();
						GridClusteringStrategy mapClusteringStrategy = mgr.getStrategy();
						mapClusteringStrategy.controlClustering();
					}
				}, 400);
				// The hint is shown once: the preference is cleared at the moment it appears, and
				// tapping the hint hides it.
				if (prefs.getBoolean("show_flock_hint", true) && flockBtn.getVisibility() == View.VISIBLE) {
					final TextView hint = (TextView) getView().findViewById(R.id.chatFlockHint);
					hint.setVisibility(View.VISIBLE);
					prefs.edit().putBoolean("show_flock_hint", false).apply();
					hint.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							v.setVisibility(View.GONE);
						}
					});
				}
				final AnimationDrawable anim = (AnimationDrawable) flockBtn.getDrawable();
				if (showAnimation) {
					anim.start();
					// After 30 seconds the animation becomes one-shot and showAnimation is
					// cleared, so it ends its current pass and no later call restarts it.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							showAnimation = false;
							anim.setOneShot(true);
						}
					}, 30000);
				} else {
					anim.stop();
				}
			} else {
				// With no own flock the chat button is hidden, its animation stopped and the
				// stored flock id removed.
				flockBtn.setVisibility(View.GONE);
				AnimationDrawable anim = (AnimationDrawable) flockBtn.getDrawable();
				anim.stop();
				prefs.edit().remove("current_flock").apply();
			}
		}
	}

	// With moveMaps the camera goes to the location at zoom 13, which also lets the camera
	// listener record diffAtZoom13. Only the previous marker of the same kind is removed before
	// setCurrentPosition adds a new one.
	public void updatePosition(Location location, boolean fromAddress, boolean moveMaps) {
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		float accuracy = location.getAccuracy();

		if (moveMaps) {
			float zoom = 13f;
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
		}
		if (fromAddress) {
			if (addressMarker != null) {
				addressMarker.remove();
			}
		} else {
			if (myPositionMarker != null) {
				myPositionMarker.remove();
			}
		}

		setCurrentPosition(latLng, accuracy, fromAddress);
		EventSlidingFragment frag = (EventSlidingFragment) getChildFragmentManager().findFragmentById(R.id.event_slide_fragment);
		if (frag != null) {
			frag.updateLocation(location);
		}
	}
	
	// Neither marker is clustered. The own-position marker is added hidden, and its position is
	// still read by the shout button and the marker-click search. The address marker is blue and
	// takes the searched text as its title, with a fixed fallback.
	private void setCurrentPosition(LatLng position, float accuracy, boolean fromAddress) {
		MarkerOptions pinMarkerOptions = new MarkerOptions();
		pinMarkerOptions.position(position);
		pinMarkerOptions.draggable(false);
		pinMarkerOptions.shouldCluster(false);
		if (fromAddress) {
			pinMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
			if (searchAddress != null) {
				pinMarkerOptions.title(searchAddress);
			} else {
				pinMarkerOptions.title("Indirizzo");
			}
			addressMarker = map.addMarker(pinMarkerOptions);
			
		} else {
			pinMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_my_position));
			pinMarkerOptions.title(getString(R.string.my_position_title));
			myPositionMarker = map.addMarker(pinMarkerOptions);
			myPositionMarker.setVisible(false);
		}
	}
	
	private void showMyPositionDialog() {
		
	}

	// The pivot sits at radius - offset pixels from the view's top-left corner: with radius 100 px
	// and density 2 the offset is 40 and the pivot (60, 60). Closing shrinks to zero and then
	// hides the view; opening shows it first and grows from zero. Both take 400 ms.
	public void arcBgAnimation(boolean isHome, boolean isOpened, final View bg, int radius) {
		int offset = (int) (20 * getResources().getDisplayMetrics().density);
		ScaleAnimation anim;
		if (isOpened) {
			anim = new ScaleAnimation(1f, 0f, 1f, 0f, radius - offset, radius - offset);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					bg.setVisibility(View.INVISIBLE);
				}
			});
			anim.setDuration(400);
		} else {
			bg.setVisibility(View.VISIBLE);
			anim = new ScaleAnimation(0f, 1f, 0f, 1f, radius - offset, radius - offset);
			anim.setDuration(400);
		}
		bg.startAnimation(anim);
	}
	
	public void handleFilters() {
		filterList.clear();
	}
		
	public void setSearchAddress(String searchAddress) {
		this.searchAddress = searchAddress;
	}
	
	public void controlSocialNetwork(View view) {
		ImageView postFb = (ImageView) view.findViewById(R.id.post_fb);
		postFb.setVisibility(View.GONE);

		ImageView twPost = (ImageView) view.findViewById(R.id.post_tw);
		twPost.setVisibility(View.GONE);

	}

	// Local filters; handleFilters empties it each time the view is created.
	private List<LocalFilter> filterList = new ArrayList<LocalFilter>();
	

	public boolean isFilterOpened() {
		return filterOpened;
	}

	// The banner shows the text and a rounded default avatar at once, then swaps in the sender's
	// photo when ImageManager loads it; a failed load keeps the default. Tapping opens the flock
	// chat and hides the banner.
	public void showFlockMessage(FlockMessage message) {

		if (getView() != null) {

			final ImageView image = (ImageView) getView().findViewById(R.id.flockuserphoto);
			TextView text = (TextView) getView().findViewById(R.id.flockmessagetext);
			View layout = getView().findViewById(R.id.chatFlockMessageLayout);
			layout.setVisibility(View.VISIBLE);

			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showFlockChat();
					v.setVisibility(View.GONE);
				}
			});
			text.setText(message.getText());

			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.user_image);
			final int radius = (int) (50 * getResources().getDisplayMetrics().density);
			final int diff = (int) (2 * getResources().getDisplayMetrics().density);
			image.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
			// The photo URL is the user image base URL followed by the user id and ".jpg".
			String imageUrl = Constants.getUSER_IMAGE_BASE_URL() + message.getUserID() + ".jpg";
			ImageManager.getInstance(getActivity()).getBitmap(imageUrl, true, new ImageManager.ImageListener() {

				@Override
				public void onSuccess(Bitmap bitmap) {

					image.setImageBitmap(Utils.getRoundedBitmap(bitmap, radius, diff));
				}

				@Override
				public void onError() {
				}
			});
		}
	}

	public void showFlockChat() {
		// The flag is set before startActivity so that the onPause that follows keeps the stored
		// flock id.
		flockActivityVisible = true;
		Intent intent = new Intent(getActivity(), MyFlockActivity.class);
		intent.putExtra("flockId", activity.getWorkerFragment().getCurrentFlockId());
		// SINGLE_TOP reuses a MyFlockActivity already on top of the stack instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	// Markers for single ShoutResponse data are rebuilt here and never clustered; PlaceShouts
	// markers have another class and are left alone. Titles number from 1 by array index, so a
	// shout without a location leaves a gap in the numbering.
	public void setShouts(ShoutResponse[] shouts) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (ShoutResponse.class.equals(m.getData().getClass())) {
					m.remove();
				}
			}
		}

		for (int i = 0; i < shouts.length; i++) {
			ShoutResponse shout = shouts[i];
			Loc loc = shout.getLoc();
			if (loc != null) {
				MarkerOptions options = new MarkerOptions();
				options.draggable(false);
				options.shouldCluster(false);
				String str = "\"" + shout.getDescription() + "\" durata=" + shout.getDuration() + " min";
				BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
				map.addMarker(options.position(new LatLng(loc.getLat(), loc.getLng())).title("Shout " + (i + 1)).snippet(str).icon(icon).data(shout));
			}
		}
	}

	public void openShout(ShoutResponse shout) {
		List<ShoutResponse> list = new ArrayList<ShoutResponse>();
		list.add(shout);
		Intent intent = new Intent(getActivity(), ShoutDetailActivity.class);
		// The cast compiles to the Serializable extra overload; ArrayList is serializable, so the
		// list is sent as a whole.
		intent.putExtra("shout_list_extra", (Serializable) list);
		if (activity.getLocation() != null) {
			intent.putExtra("lat", activity.getLocation().getLatitude());
			intent.putExtra("lon", activity.getLocation().getLongitude());
		}
		activity.startActivityForResult(intent, 0);
	}

	// Only shouts inside PlaceShouts markers are searched, comparing ids ignoring case; the first
	// match opens its detail and ends the search. If none matches and controlOld is set, the shout
	// panel's fragment is asked to look it up.
	public void handleShoutNotification(String shoutID, boolean controlOld) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (!(m.getData() != null && PlaceShouts.class.equals(m.getData().getClass()))) {
				continue;
			} else {
				PlaceShouts shouts = (PlaceShouts) m.getData();
				if (shouts.getListShouts() == null) {
					continue;
				}
				for (ShoutResponse shout : shouts.getListShouts()) {
					if (shoutID.equalsIgnoreCase(shout.get_id())) {
						openShout(shout);
						return;
					}
				}
			}
		}
		if (controlOld) {
			SlidingFragment fragment = (SlidingFragment) getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
			if (fragment != null)
				fragment.startShout(shoutID);
		}
	}

	// Each place shows one marker at its first shout's location, in cluster group 2, while every
	// shout of every place is collected for the panel. The old markers are removed first, so the
	// previous selection is dropped and the proximity flag recomputed.
	public void setShouts(List<PlaceShouts> shouts, boolean fromCache) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (PlaceShouts.class.equals(m.getData().getClass())) {
					m.remove();
				}
			}
		}

		// The selected marker was just removed, so keeping the field would make a later icon
		// restore act on a removed marker.
		currShoutMarker = null;
		controlShouts = false;
		List<ShoutResponse> listShouts = new ArrayList<ShoutResponse>();

		for (int i = 0; i < shouts.size(); i++) {
			PlaceShouts shout = shouts.get(i);
			if (shout.getListShouts() != null && shout.getListShouts().size() > 0) {
				listShouts.addAll(shout.getListShouts());
				ShoutResponse s = shout.getListShouts().get(0);
				Loc loc = s.getLoc();
				if (loc != null) {
					MarkerOptions options = new MarkerOptions();
					options.draggable(false);
					options.shouldCluster(true);
					String str = "\"" + s.getDescription() + "\" durata=" + s.getDuration() + " min";
					BitmapDescriptor icon;
					// One shout gives a plain or "new" pin, chosen by the shout's isNew; several
					// give the "more" pin with the count drawn on it, again chosen by the first
					// shout's isNew.
					if (shout.getListShouts().size() == 1) {
						if (s.isNew()) {
							icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_shout_new);
						} else {
							icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_shout);
						}
					} else {
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(getResources().getColor(R.color.shout_color));
						paint.setTextAlign(Paint.Align.CENTER);
						paint.setTypeface(Typeface.DEFAULT_BOLD);
						paint.setTextSize(getResources().getDimension(R.dimen.text_size_big));
						Rect ic_bounds;
						ic_bounds = new Rect();

						String text = String.valueOf(shout.getListShouts().size());
						Bitmap abitmap;
						if (s.isNew()) {
							abitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_shout_new_more);
						} else {
							abitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_shout_more);
						}
						paint.getTextBounds(text, 0, text.length(), ic_bounds);
						float x = ((float) abitmap.getWidth()) / 2;
						// The count's baseline is a fixed 22 dp from the top, for example 66 px at
						// density 3, centered horizontally by the paint alignment.
						float y = 22 * getResources().getDisplayMetrics().density;

						Bitmap bitmap = abitmap.copy(Bitmap.Config.ARGB_8888, true);
						Canvas canvas = new Canvas(bitmap);
						canvas.drawText(text, x, y, paint);

						icon = BitmapDescriptorFactory.fromBitmap(bitmap);
					}
					Marker marker = map.addMarker(options.position(new LatLng(loc.getLat(), loc.getLng())).title("Shout " + (i + 1)).snippet(str)
							.icon(icon).data(shout).clusterGroup(2));
					// New markers obey the current hide toggle, so a rebuild does not show shouts
					// the user has hidden.
					marker.setVisible(!hideShouts);
					Location location = new Location("test");
					location.setLatitude(loc.getLat());
					location.setLongitude(loc.getLng());
					
					// A place under 50 m from the user's location sets controlShouts, which sends
					// own-position taps through ControlMarkerClick.
					if (activity.getLocation() != null && location.distanceTo(activity.getLocation()) < 50) {
						controlShouts = true;
					}
				}
			}
		}

		// The panel receives every shout, including those at places without a location, together
		// with the current location and whether the data came from the cache.
		SlidingFragment fragment = (SlidingFragment) getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
		if (fragment != null) {
			fragment.updateShouts(listShouts, activity.getLocation(), fromCache);
		}

	}

	// When handlePosition moves the camera, the PlaceShouts marker holding the shout's id is
	// highlighted, restoring any other selected marker first. When the camera is already there it
	// returns false, and the shout's detail screen opens instead.
	public void moveToShout(ShoutResponse shout) {
		if (handlePosition(shout.getLoc())) {
			List<Marker> list = new ArrayList<Marker>(map.getMarkers());
			for (Marker m : list) {
				if (!(m.getData() != null && PlaceShouts.class.equals(m.getData().getClass()))) {
					continue;
				} else {
					PlaceShouts ps = (PlaceShouts) m.getData();
					for (ShoutResponse sr : ps.getListShouts()) {
						if (shout.get_id().equals(sr.get_id())) {
							BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_shout_selected);
							m.setIcon(icon);
							if (currShoutMarker != null && !currShoutMarker.equals(m)) {
								removeSelectedMarker();
							}
							currShoutMarker = m;
							return;
						}
					}
				}
			}
		} else {
			List<ShoutResponse> list = new ArrayList<ShoutResponse>();
			list.add(shout);
			Intent intent = new Intent(getActivity(), ShoutDetailActivity.class);
			intent.putExtra("shout_list_extra", (Serializable) list);
			if (activity.getLocation() != null) {
				intent.putExtra("lat", activity.getLocation().getLatitude());
				intent.putExtra("lon", activity.getLocation().getLongitude());
			}
			activity.startActivityForResult(intent, 0);
		}
	}

	// Requires currShoutMarker to hold PlaceShouts data. A single shout gets pin_shout; several
	// get the "more" pin, chosen by the first shout's isNew, with the count redrawn at the same 22
	// dp baseline that setShouts uses.
	private void removeSelectedMarker() {
		PlaceShouts ps = (PlaceShouts) currShoutMarker.getData();
		BitmapDescriptor bd = BitmapDescriptorFactory
				.fromResource(ps.getListShouts().size() == 1 ? R.drawable.pin_shout : R.drawable.pin_shout_more);
		if (ps.getListShouts().size() > 1) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(getResources().getColor(R.color.shout_color));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(getResources().getDimension(R.dimen.text_size_big));
			Rect ic_bounds;
			ic_bounds = new Rect();

			String text = String.valueOf(ps.getListShouts().size());
			Bitmap abitmap;
			if (ps.getListShouts().get(0).isNew()) {
				abitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_shout_new_more);
			} else {
				abitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_shout_more);
			}
			paint.getTextBounds(text, 0, text.length(), ic_bounds);
			float x = ((float) abitmap.getWidth()) / 2;
			float y = 22 * getResources().getDisplayMetrics().density;

			Bitmap bitmap = abitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawText(text, x, y, paint);

			bd = BitmapDescriptorFactory.fromBitmap(bitmap);
		}
		currShoutMarker.setIcon(bd);
	}

	// Latitude span seen at exactly zoom 13; 0 until the camera listener first observes that zoom,
	// and handlePosition ignores it while it is 0.
	private double diffAtZoom13 = 0;

	// Returns false when the new center is within 0.0001° of the current target in both latitude
	// and longitude, meaning the camera will not visibly move. Zoomed out below 13 with a known
	// span, it zooms to 13 and uses that span for the offset. Otherwise it keeps the zoom and uses
	// the current span. Example: span 0.04° at zoom 13, h 1920, slideH 120 gives an offset of
	// (0.04 - 0.0025) / 4 = 0.009375° south of the shout.
	private boolean handlePosition(Loc loc) {
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		double diff;
		double diff2;
		double newLat;
		int h = getResources().getDisplayMetrics().heightPixels;

		int slideH = (int) (getResources().getDisplayMetrics().density * 40);

		float currentZoom = map.getCameraPosition().zoom;
		LatLng target = map.getCameraPosition().target;

		if (currentZoom < 13f && diffAtZoom13 > 0) {
			diff2 = (slideH * diffAtZoom13) / h;
			newLat = loc.getLat() - ((diffAtZoom13 - diff2) / 4);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLat, loc.getLng()), 13f));
			double diffTarget = Math.abs(target.latitude - newLat);
			double diffTarget2 = Math.abs(target.longitude - loc.getLng());
			if (diffTarget < 0.0001 && diffTarget2 < 0.0001) {
				return false;
			}
		} else {
			diff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
			diff2 = (slideH * diff) / h;
			newLat = loc.getLat() - ((diff - diff2) / 4);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLat, loc.getLng()), currentZoom));
			double diffTarget = Math.abs(target.latitude - newLat);
			double diffTarget2 = Math.abs(target.longitude - loc.getLng());
			if (diffTarget < 0.0001 && diffTarget2 < 0.0001) {
				return false;
			}
		}
		return true;
	}

	// Every single-shout marker is removed, including those from setShouts(ShoutResponse[]),
	// before the unclustered pin_shout_old marker is added and kept as oldShoutMarker. The detail
	// screen opens only when the camera does not need to move.
	public void createAndMoveToPosition(ShoutResponse shout) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (ShoutResponse.class.equals(m.getData().getClass())) {
					m.remove();
				}
			}
		}
		MarkerOptions options = new MarkerOptions();
		options.draggable(false);
		options.shouldCluster(false);
		String str = "\"" + shout.getDescription() + "\"";
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_shout_old);
		oldShoutMarker = map.addMarker(options.position(new LatLng(shout.getLoc().getLat(), shout.getLoc().getLng())).title("Shout").snippet(str)
				.icon(icon).data(shout));
		if (!handlePosition(shout.getLoc())) {
			List<ShoutResponse> listS = new ArrayList<ShoutResponse>();
			listS.add(shout);
			Intent intent = new Intent(getActivity(), ShoutDetailActivity.class);
			intent.putExtra("shout_list_extra", (Serializable) listS);
			if (activity.getLocation() != null) {
				intent.putExtra("lat", activity.getLocation().getLatitude());
				intent.putExtra("lon", activity.getLocation().getLongitude());
			}
			activity.startActivityForResult(intent, 0);
		}

	}

	// Does nothing while open or without a view. The panel slides up from its own height over 500
	// ms. shoutOpened and firstShoutOpened are set only when the slide ends. Then the flock button
	// and the message banner are raised above the panel.
	private void openSlidingShout() {
		if (!shoutOpened && getView() != null) {
			final float density = getResources().getDisplayMetrics().density;

			final ImageView openFlock = (ImageView) getView().findViewById(R.id.openFlockWall);
			final LinearLayout ll = (LinearLayout) getView().findViewById(R.id.chatFlockMessageLayout);

			Animation animator = new TranslateAnimation(0, 0, shoutLayout.getHeight(), 0);
			animator.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					shoutOpened = true;
					int h = getResources().getDisplayMetrics().heightPixels;

					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) openFlock.getLayoutParams();
					// The button ends up 5 dp above the panel top, since the panel is h/2 + 25 dp
					// tall: with h 1920 and density 3 the margin is 960 + 90 = 1050 px.
					lp.bottomMargin = (h / 2) + ((int) (30 * density));
					openFlock.setLayoutParams(lp);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll.getLayoutParams();
					params.bottomMargin = (h / 2) + ((int) (36 * density));
					ll.setLayoutParams(params);
					SlidingFragment fragment = (SlidingFragment) getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
					if (fragment != null) {
						fragment.updateImages();
					}
					firstShoutOpened  = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			animator.setDuration(500);
			shoutLayout.setVisibility(View.VISIBLE);
			shoutLayout.startAnimation(animator);
		}
	}

	// Only acts while open. It restores the selected icon and removes the old-shout marker. It
	// removes just the first single-shout marker found, because of the break. Then it slides the
	// panel down over 500 ms and, when that ends, hides it, returns the button and banner to 42 dp
	// and 48 dp, and clears the panel's selection.
	public void closeSlidingShout() {
		if (shoutOpened && getView() != null) {
			final ImageView openFlock = (ImageView) getView().findViewById(R.id.openFlockWall);
			final LinearLayout ll = (LinearLayout) getView().findViewById(R.id.chatFlockMessageLayout);

			if (currShoutMarker != null) {
				removeSelectedMarker();
				currShoutMarker = null;
			}
			if (oldShoutMarker != null) {
				oldShoutMarker.remove();
				oldShoutMarker = null;
			}
			List<Marker> list = new ArrayList<Marker>(map.getMarkers());
			for (Marker m : list) {
				if (m.getData() != null && m.getData() instanceof ShoutResponse) {
					m.remove();
					break;
				}
			}
			final float density = getResources().getDisplayMetrics().density;

			Animation animator = new TranslateAnimation(0, 0, 0, shoutLayout.getHeight());
			animator.setDuration(500);
			animator.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					shoutOpened = false;
					shoutLayout.setVisibility(View.GONE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) openFlock.getLayoutParams();
					lp.bottomMargin = (int) (42 * density);
					openFlock.setLayoutParams(lp);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll.getLayoutParams();
					params.bottomMargin = (int) (48 * density);
					ll.setLayoutParams(params);

					SlidingFragment fragment = (SlidingFragment) getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
					if (fragment != null) {
						
						fragment.removeSelection();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			shoutLayout.startAnimation(animator);
		}
	}

	// Each place gets one marker at its first event's location, in cluster group 3. Events with
	// isYouarein set are collected from every place, even one whose first event has no location,
	// and passed to the panel after the full list.
	public void setEvents(List<PlaceEvents> events) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (PlaceEvents.class.equals(m.getData().getClass())) {
					m.remove();
				}
			}
		}

		currEventMarker = null;
		controlEvents = false;
		List<Event> eventsCompleted = new ArrayList<Event>();
		List<Event> myCurrentEvents = new ArrayList<Event>();

		for (int i = 0; i < events.size(); i++) {
			PlaceEvents pe = events.get(i);
			if (pe.getListEvents() != null && pe.getListEvents().size() > 0) {
				eventsCompleted.addAll(pe.getListEvents());
				Event event = pe.getListEvents().get(0);
				Loc loc = event.getLoc();
				if (loc != null) {
					MarkerOptions options = new MarkerOptions();
					options.draggable(false);
					options.shouldCluster(true);
					String str = "\"" + event.getDescription() + "\"";
					BitmapDescriptor icon;
					if (pe.getListEvents().size() == 1) {
						icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_spot);
					} else {
						icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_spot);
					}
					// The icon resource name is "pin_spot_" plus the lower-cased type;
					// getIdentifier returns 0 when no drawable has that name, which keeps the
					// generic pin.
					if (event.getType() != null) {
						String packageName = activity.getPackageName();
						String name = event.getType().toLowerCase();

						int resId = getResources().getIdentifier("pin_spot_" + name, "drawable", packageName);
						if (resId > 0) {
							icon = BitmapDescriptorFactory.fromResource(resId);
						}
					}

					Marker marker = map
							.addMarker(options.position(new LatLng(loc.getLat(), loc.getLng())).title("Event " + (i + 1)).snippet(str).icon(icon)
									.data(pe).clusterGroup(3));
					marker.setVisible(!hideEvents);
					Location location = new Location("test");
					location.setLatitude(loc.getLat());
					location.setLongitude(loc.getLng());
					if (activity.getLocation() != null && location.distanceTo(activity.getLocation()) < 50) {
						controlEvents = true;
					}
				}
			}
			if (pe.getListEvents() != null) {
				for (Event e : pe.getListEvents()) {
					if (e.isYouarein()) {
						myCurrentEvents.add(e);
					}
				}
			}

		}

		EventSlidingFragment fragment = (EventSlidingFragment) getChildFragmentManager().findFragmentById(R.id.event_slide_fragment);
		Utils.Log("##MyCurrentEvents =" + myCurrentEvents.size());
		if (fragment != null) {
			fragment.updateEvents(eventsCompleted, 0);
			if (myCurrentEvents.size() > 0) {
				fragment.addMyEvents(myCurrentEvents);
			}
		}
	}
	
	// Only one panel is open at a time: the shout panel is closed before the event panel opens.
	// The camera gets the same offset as the shout taps, and the tapped marker is highlighted.
	protected void handlePlaceEvent(PlaceEvents events, Marker marker) {
		closeSlidingShout();
		openSlidingEvent();
		
		EventSlidingFragment fragment = (EventSlidingFragment) getChildFragmentManager().findFragmentById(R.id.event_slide_fragment);
		if (fragment != null) {
			fragment.eventSelected(events.getListEvents(), 0);
		}
		
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		int h = getResources().getDisplayMetrics().heightPixels;

		int slideH = (int) (getResources().getDisplayMetrics().density * 40);
		double diff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
		double diff2 = (slideH * diff) / h;
		map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude - ((diff - diff2) / 4), marker.getPosition().longitude)));
		handleEventSelectedMarker(marker);
	}

	// Guarded like the shout panel, with eventOpened set only when the slide ends. clearAnimation
	// drops any animation still running on the panel before the slide-in starts.
	private void openSlidingEvent() {
		if (!eventOpened && getView() != null) {
			final float density = getResources().getDisplayMetrics().density;

			final ImageView openFlock = (ImageView) getView().findViewById(R.id.openFlockWall);
			final LinearLayout ll = (LinearLayout) getView().findViewById(R.id.chatFlockMessageLayout);

			Animation animator = new TranslateAnimation(0, 0, eventLayout.getHeight(), 0);
			animator.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					eventOpened = true;
					int h = getResources().getDisplayMetrics().heightPixels;

					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) openFlock.getLayoutParams();
					lp.bottomMargin = (h / 2) + ((int) (30 * density));
					openFlock.setLayoutParams(lp);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll.getLayoutParams();
					params.bottomMargin = (h / 2) + ((int) (36 * density));
					ll.setLayoutParams(params);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			eventLayout.setVisibility(View.VISIBLE);
			eventLayout.clearAnimation();
			animator.setDuration(500);
			eventLayout.startAnimation(animator);
		}
	}

	// handleEventSelectedMarker(null) restores the selected icon and clears the selection.
	// eventOpened is cleared at once, not when the slide ends, so openSlidingEvent may start again
	// while this slide-out is running.
	public void closeSlidingEvent() {
		if (eventOpened && getView() != null) {
			handleEventSelectedMarker(null);
			if (oldEventMarker != null) {
				oldEventMarker.remove();
				oldEventMarker = null;
			}
			eventOpened = false;
			final float density = getResources().getDisplayMetrics().density;
			final ImageView openFlock = (ImageView) getView().findViewById(R.id.openFlockWall);
			final LinearLayout ll = (LinearLayout) getView().findViewById(R.id.chatFlockMessageLayout);
			Animation animator = new TranslateAnimation(0, 0, 0, eventLayout.getHeight());
			animator.setDuration(500);
			animator.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					eventLayout.setVisibility(View.GONE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) openFlock.getLayoutParams();
					lp.bottomMargin = (int) (42 * density);
					openFlock.setLayoutParams(lp);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll.getLayoutParams();
					params.bottomMargin = (int) (48 * density);
					ll.setLayoutParams(params);
					EventSlidingFragment fragment = (EventSlidingFragment) getChildFragmentManager().findFragmentById(R.id.event_slide_fragment);
					if (fragment != null) {
						fragment.removeSelection();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			eventLayout.startAnimation(animator);
		}
	}

	// Looks through PlaceEvents markers for an event id matching ignoring case and opens the first
	// match's detail; if none matches, nothing happens.
	public void handleEventNotification(String eventID) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (!(m.getData() != null && PlaceEvents.class.equals(m.getData().getClass()))) {
				continue;
			} else {
				PlaceEvents events = (PlaceEvents) m.getData();
				if (events.getListEvents() == null) {
					continue;
				}
				for (Event event : events.getListEvents()) {
					if (eventID.equalsIgnoreCase(event.get_id())) {
						openEventDetail(event);
						return;
					}
				}
			}
		}

	}

	// Like moveToShout: highlight the event's place marker when the camera moves, otherwise open
	// the event's detail screen.
	public void moveToEvent(Event event) {
		if (handlePosition(event.getLoc())) {

			List<Marker> list = new ArrayList<Marker>(map.getMarkers());
			for (Marker m : list) {
				if (!(m.getData() != null && PlaceEvents.class.equals(m.getData().getClass()))) {
					continue;
				} else {
					PlaceEvents ps = (PlaceEvents) m.getData();
					for (Event sr : ps.getListEvents()) {
						if (event.get_id().equals(sr.get_id())) {
							handleEventSelectedMarker(m);
							return;
						}
					}
				}
			}
		} else {
			openEventDetail(event);
		}
	}

	// A non-null marker gets the type-specific selected icon, for example
	// "pin_spot_party_selected" for type "Party", or the generic selected pin when none exists.
	// The previous marker, if different or when null is passed, gets its normal icon back. Both
	// markers must hold PlaceEvents with at least one event.
	private void handleEventSelectedMarker(Marker m) {
		if (m != null) {
			BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_spot_selected);
			Event event = ((PlaceEvents) m.getData()).getListEvents().get(0);
			String packageName = activity.getPackageName();
			if (event.getType() != null) {
				String name = event.getType().toLowerCase();

				int resId = getResources().getIdentifier("pin_spot_" + name + "_selected", "drawable", packageName);
				if (resId > 0) {
					icon = BitmapDescriptorFactory.fromResource(resId);
				}
			}
			m.setIcon(icon);
		}
		if (currEventMarker != null && (m == null || !currEventMarker.equals(m))) {
			BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.pin_spot);
			Event ev = ((PlaceEvents) currEventMarker.getData()).getListEvents().get(0);
			if (ev.getType() != null) {
				String packageName = activity.getPackageName();
				String name = ev.getType().toLowerCase();

				int resId = getResources().getIdentifier("pin_spot_" + name, "drawable", packageName);
				if (resId > 0) {
					bd = BitmapDescriptorFactory.fromResource(resId);
				}
			}

			currEventMarker.setIcon(bd);
		}
		currEventMarker = m;
	}

	// Removes markers whose data is exactly Event, adds an unclustered marker with the "_old" icon
	// variant, and keeps it as oldEventMarker; the detail screen opens only if the camera does not
	// move.
	public void createAndMoveToPosition(Event event) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (Event.class.equals(m.getData().getClass())) {
					m.remove();
				}
			}
		}
		MarkerOptions options = new MarkerOptions();
		options.draggable(false);
		options.shouldCluster(false);
		String str = "\"" + event.getDescription() + "\"";
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_spot_old);
		String packageName = activity.getPackageName();
		if (event.getType() != null) {
			String name = event.getType().toLowerCase();

			int resId = getResources().getIdentifier("pin_spot_" + name + "_old", "drawable", packageName);
			if (resId > 0) {
				icon = BitmapDescriptorFactory.fromResource(resId);
			}
		}
		oldEventMarker = map.addMarker(
				options.position(new LatLng(event.getLoc().getLat(), event.getLoc().getLng())).title("Event").snippet(str).icon(icon).data(event));
		if (!handlePosition(event.getLoc())) {
			openEventDetail(event);
		}

	}

	// The event is wrapped in a one-element PlaceEvents and sent under the same extra key the
	// shout screens use.
	public void openEventDetail(Event event) {
		Intent intent = new Intent(getActivity(), EventDetailActivity.class);
		PlaceEvents placeEvents = new PlaceEvents();
		List<Event> listEvents = new ArrayList<Event>();
		listEvents.add(event);
		placeEvents.setListEvents(listEvents);
		intent.putExtra("shout_list_extra", placeEvents);
		if (activity.getLocation() != null) {
			intent.putExtra("lat", activity.getLocation().getLatitude());
			intent.putExtra("lon", activity.getLocation().getLongitude());
		}
		activity.startActivityForResult(intent, 0);
	}

	public boolean isEventOpened() {
		return eventOpened;
	}

	// The value goes straight to setMapType, so it must be one of the map type constants.
	public void setMapStyle(int style) {
		map.setMapType(style);
	}

	// Friend markers are removed every time; when visibility is false no new ones are built, which
	// leaves the map with no friend markers.
	public void addFriends(List<Friend> friendList, int distance, boolean visibility) {
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (ClusterFriend.class.equals(m.getData().getClass())) {
					m.remove();
				}
			}
		}
		if (visibility) {
			ClusterFriendTask task = new ClusterFriendTask(friendList, distance);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	public ProgressBar getProgress() {
		return (ProgressBar) getView().findViewById(R.id.main_progress);
	}

	public boolean getFlockActivityVisible() {
		return flockActivityVisible;
	}

	public MapFriendFragment getMapFriendFragment() {
		return (MapFriendFragment) getChildFragmentManager().findFragmentById(R.id.map_friend_fragment);
	}

	// Toggles the flag, applies it to existing place-shout markers, and sets the icon to the
	// action now available: the "show" icon while shouts are hidden.
	public void controlShoutVisibility(ImageView image) {
		hideShouts = !hideShouts;
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (PlaceShouts.class.equals(m.getData().getClass())) {
					m.setVisible(!hideShouts);
				}
			}
		}
		if (hideShouts) {
			image.setImageResource(R.drawable.menu_show_shout_icn);
		} else {
			image.setImageResource(R.drawable.menu_hide_shout_icn);
		}

	}

	// Same toggle as for shouts, applied to ClusterFriend markers.
	public void controlFriendVisibility(ImageView image) {

		hideFriends = !hideFriends;
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (ClusterFriend.class.equals(m.getData().getClass())) {
					m.setVisible(!hideFriends);
				}
			}
		}
		if (hideFriends) {
			image.setImageResource(R.drawable.menu_show_friends_icn);
		} else {
			image.setImageResource(R.drawable.menu_hide_friends_icn);
		}
	}

	// Same toggle as for shouts, applied to PlaceEvents markers.
	public void controlEventVisibility(ImageView image) {

		hideEvents = !hideEvents;
		List<Marker> list = new ArrayList<Marker>(map.getMarkers());
		for (Marker m : list) {
			if (m.getData() != null) {
				if (PlaceEvents.class.equals(m.getData().getClass())) {
					m.setVisible(!hideEvents);
				}
			}
		}
		if (hideEvents) {
			image.setImageResource(R.drawable.menu_show_event_icn);
		} else {
			image.setImageResource(R.drawable.menu_hide_event_icn);
		}

	}

	public void updateHome(boolean animate) {
	}
	
	public boolean isShoutOpened() {
		return shoutOpened;
	}

	public void controlOldShouts(List<PlaceShouts> result) {
		SlidingFragment fragment = (SlidingFragment) getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
		if (fragment != null) {
			fragment.controlOldShouts(result);
		}
	}

	// The badge counts entries with isActive set and hides at zero, so three active entries out of
	// five show "3". A null or empty list also hides it. The click listener is rebound on each
	// call, and the screen is told whether the badge was visible.
	public void controlNotifications() {
		String jsonStr = activity.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).getString("all_notification_list", "");
		Gson gson = new Gson();
		NotificationInfo[] list = gson.fromJson(jsonStr, NotificationInfo[].class);
		if (list != null && list.length > 0) {

			int count = 0;
			for (int i = 0; i < list.length; i++) {
				NotificationInfo ni = list[i];
				if (ni.isActive())
					count++;
			}
			if (count == 0) {
				notificationCountTV.setVisibility(View.GONE);
			} else {
				notificationCountTV.setVisibility(View.VISIBLE);
				notificationCountTV.setText(Integer.toString(count));
			}

		} else {
			notificationCountTV.setVisibility(View.GONE);
		}
		notificationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NotificationActivity.class);
				intent.putExtra("showMenu", notificationCountTV.getVisibility() == View.VISIBLE);
				getActivity().startActivityForResult(intent, 0);

			}
		});
	}

	// Finds the first visible, non-flock marker within a small radius of the flock's location and
	// acts on it as if it had been tapped. The fragment is held weakly so a pending task does not
	// keep a destroyed fragment alive, and each callback checks for null.
	public static class ControlMarkerClick extends AsyncTask<Flock, Void, Marker> {
		/**
		 * Held weakly so a pending search does not keep a destroyed fragment.
		 */
		private WeakReference<DemoFragment> weak;
		/**
		 * The Flock to search around; onPostExecute also compares it with the own flock's marker
		 * data.
		 */
		private Flock curr;
		private float zoom;
		private long start;
		/**
		 * The fragment's markers, with their positions copied into positions at the same index, so
		 * index i of both refers to one marker.
		 */
		private List<Marker> list;
		private List<LatLng> positions = new ArrayList<LatLng>();
		
		public ControlMarkerClick(DemoFragment f, float zoom) {
			weak = new WeakReference<DemoFragment>(f);
			this.zoom = zoom;
		}

		// The markers and their positions are read here, on the UI thread that changes them.
		@Override
		protected void onPreExecute() {
			DemoFragment df = weak.get();
			if (df != null) {
				list = df.map.getMarkers();
				for (Marker m : list)
					positions.add(m.getPosition());
			}
		}

		/**
		 * The radius is 50 m, or 25 m at zoom 18 or more. Invisible markers, markers without data
		 * and Flock markers are skipped, and the first remaining marker inside the radius, in map
		 * order, is returned.
		 */
		@Override
		protected Marker doInBackground(Flock... params) {
			start = System.currentTimeMillis();
			DemoFragment df = weak.get();
			int maxDistance = 50;
			if (zoom >= 18f) {
				maxDistance = 25;
			}
			else if (zoom >= 19f) {
				maxDistance = 15;
			} 
			else if (zoom >= 20f) {
				maxDistance = 10;
			}
			if (df != null) {
				curr = params[0];
				Location curr_loc = new Location("");
				curr_loc.setLatitude(curr.getLoc().getLat());
				curr_loc.setLongitude(curr.getLoc().getLng());
				for (int i = 0; i < list.size(); i++) {
					Marker marker = list.get(i);
					if (!marker.isVisible()) {
						continue;
					}
					if (marker.getData() == null) {
						continue;
					}
					if (Flock.class.equals(marker.getData().getClass())) {
						continue;
					}
					LatLng pos = positions.get(i);
					Location loc = new Location("");
					loc.setLatitude(pos.latitude);
					loc.setLongitude(pos.longitude);
					if (curr_loc.distanceTo(loc) < maxDistance) {						
						return marker;
					}
				}
			}
			return null;
		}

		/**
		 * A found place shout opens the shout panel with that place selected and recenters with
		 * the usual offset. A place event goes through handlePlaceEvent, and the own-position
		 * marker recenters the camera. With no marker and curr equal to the own flock's data, the
		 * camera recenters on the flock instead.
		 */
		@Override
		protected void onPostExecute(Marker marker) {
			DemoFragment f = weak.get();
			if (marker != null && f != null) {
				if (marker.getData() instanceof PlaceShouts) {
					f.openSlidingShout();
					SlidingFragment fragment = (SlidingFragment) f.getChildFragmentManager().findFragmentById(
							R.id.shout_slide_fragment);
					if (fragment != null) {
						fragment.shoutSelected(((PlaceShouts) marker.getData()).getListShouts());
					}
					LatLngBounds bounds = f.map.getProjection().getVisibleRegion().latLngBounds;
					int h = f.getResources().getDisplayMetrics().heightPixels;

					int slideH = (int) (f.getResources().getDisplayMetrics().density * 40);
					double diff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
					double diff2 = (slideH * diff) / h;
					f.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude - ((diff - diff2) / 4),
							marker.getPosition().longitude)));
				} else if (marker.getData() instanceof PlaceEvents) {
					f.handlePlaceEvent((PlaceEvents) marker.getData(), marker);
				}
				else if (marker.equals(f.myPositionMarker)) {
					f.handleMapButton(f.activity.getWorkerFragment().getLocation(), 0);
				}
			} else {
				if (marker == null && f != null && f.myFlockMarker != null && curr.equals(f.myFlockMarker.getData())) {
					Location curr_loc = new Location("");
					curr_loc.setLatitude(curr.getLoc().getLat());
					curr_loc.setLongitude(curr.getLoc().getLng());
					f.handleMapButton(curr_loc, 0);
				}
			}
			long end = System.currentTimeMillis();
			Utils.Log("search click time: " +  (end-start)+"ms");
			super.onPostExecute(marker);
		}
	}

	// Shared by the three poll buttons. When the cover animation ends, exactly one of ok, ko or
	// bah becomes 1 according to the button id, and the tagged shout is sent to the activity. A
	// toast shows only for ok and ko, since bah leaves the message id at 0.
	private View.OnClickListener pollClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			AnimatorSet set = Utils.getCoverAnimation(v);
			set.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					ShoutResponse data = (ShoutResponse) v.getTag();
					String shoutId = data.get_id();
					int ok = 0;
					int ko = 0;
					int bah = 0;
					int id = 0;
					if (v.getId() == R.id.okBtn) {
						ok ++;
						id = R.string.poll_boost_loading;
					} else if (v.getId() == R.id.koBtn) {
						ko ++;
						id = R.string.poll_shutup_loading;
					} else if (v.getId() == R.id.bahBtn) {
						bah ++;
					}
					activity.pollShout(ok, ko, bah, shoutId, data);
					if (id > 0) {
						Toast.makeText(activity, id, Toast.LENGTH_LONG).show();
					}				
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
				}
			});
			set.start();
		}
	};
	
	// An inner class that reads and writes the fragment's fields from onPostExecute. Friends are
	// grouped off the UI thread, and the markers are added on it.
	public class ClusterFriendTask extends AsyncTask<Void, Void, Void> {
		private List<Friend> friendList;
		private int distance, addCount;
		private List<ClusterFriend> clusterList;

		public ClusterFriendTask(List<Friend> list, int distance) {
			this.friendList = list;
			this.distance = distance;
			addCount = 0;
			clusterList = new ArrayList<ClusterFriend>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only accepted, visible friends with non-zero latitude and longitude are placed. Each
			// joins the first cluster whose first member lies within 100 m, otherwise it starts a
			// new cluster. For example, with A at the origin and B 80 m from A, B joins A. C, 150
			// m from A but 70 m from B, starts its own cluster, because only first members are
			// compared.
			for (int i = 0; i < friendList.size(); i++) {
				Friend current = friendList.get(i);
				if (!current.isAccepted()) {
					continue;
				}
				if (current.isVisible()) {
					if (current.getLat() == 0 || current.getLng() == 0) {
						continue;
					}
					// The image URL is set here so onPostExecute can load photos for single-friend
					// clusters.
					current.setImageUrl(Constants.getUSER_IMAGE_BASE_URL() + current.getUserID() + ".jpg");
					addCount++;
					boolean added = false;
					for (int j = 0; j < clusterList.size(); j++) {
						ClusterFriend cf = clusterList.get(j);
						List<Friend> members = cf.getFriendList();
						try {
							Friend first = members.get(0);
							Location loc1 = new Location("");
							loc1.setLatitude(first.getLat());
							loc1.setLongitude(first.getLng());

							Location loc2 = new Location("");
							loc2.setLatitude(current.getLat());
							loc2.setLongitude(current.getLng());

							if (loc1.distanceTo(loc2) < 100) {
								members.add(current);
								added = true;
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!added) {
						ClusterFriend newC = new ClusterFriend();
						List<Friend> members = new ArrayList<Friend>();
						members.add(current);
						newC.setFriendList(members);
						clusterList.add(newC);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			for (int i = 0; i < clusterList.size(); i++) {

				ClusterFriend cf = clusterList.get(i);
				int size = cf.getFriendList().size();

				MarkerOptions options = new MarkerOptions();
				options.shouldCluster(false);
				final Friend f = cf.getFriendList().get(0);
				BitmapDescriptor icon;
				// A cluster of several friends gets the cluster pin; a single friend gets the
				// active or inactive pin from its isActive flag. Each marker sits at the first
				// member's position and is never grouped by the map's clustering.
				if (size > 1) {
					icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_friend_cluster);
				} else {
					if (f.isActive()) {
						icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_friend);
					} else {
						icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_friend_inactive);
					}
				}

				Marker marker = map.addMarker(options.position(new LatLng(f.getLat(), f.getLng())).title(f.getName()).snippet(f.getTel()).icon(icon)
						.data(cf));
				marker.setVisible(!hideFriends);
				// Only single-friend clusters whose photo is not cached yet start a load; the
				// bitmap lands in friendBitmap for the info windows.
				if (size == 1 && friendBitmap.get(f.getUserID()) == null) {
					ImageManager manager = ImageManager.getInstance(activity.getApplicationContext());
					manager.getBitmap(f.getImageUrl(), true, new ImageManager.ImageListener() {

						@Override
						public void onSuccess(Bitmap bitmap) {
							friendBitmap.put(f.getUserID(), bitmap);
						}

						@Override
						public void onError() {
						}
					});
				}
				Location location = new Location("test");
				location.setLatitude(f.getLat());
				location.setLongitude(f.getLng());
				if (activity.getLocation() != null && location.distanceTo(activity.getLocation()) < 50) {
					controlFriends = true;
				}
			}
			// Only on the first batch with at least one placed friend. distance is in meters and
			// divided down to whole kilometers: 12000 gives 12 and zoom 11, 2999 gives 2 and zoom
			// 13, and 4700 km or more keeps zoom 2. The camera centers on the user when a location
			// is known, otherwise only the zoom changes.
			if (addCount > 0 && firstCameraPosition) {
				firstCameraPosition = false;
				int km = distance / 1000;
				float zoom = 2f;
				if (km < 3) {
					zoom = 13;
				} else if (km < 16) {
					zoom = 11;
				} else if (km < 80) {
					zoom = 9;
				} else if (km < 300) {
					zoom = 6.8f;
				} else if (km < 870) {
					zoom = 5.2f;
				} else if (km < 4700) {
					zoom = 3.5f;
				}

				Location loc = activity.getLocation();
				if (loc != null) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), zoom));
				} else {
					map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
				}
			}
			super.onPostExecute(result);
		}

	}

	// Marker data for a group of friends; the first friend is the anchor used for clustering
	// distance, marker position, title and the info window.
	public static class ClusterFriend {
		private List<Friend> friendList;

		public List<Friend> getFriendList() {
			return friendList;
		}

		public void setFriendList(List<Friend> friendList) {
			this.friendList = friendList;
		}
	}

}
