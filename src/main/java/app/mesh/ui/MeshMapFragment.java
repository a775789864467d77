/*
 * Shows the mesh on an osmdroid map and redraws it every 2 seconds while the fragment is resumed.
 * onResume posts the refresher, which finds the mesh service on a MainActivity or
 * DashboardActivity host and calls refreshOverlays; onPause and onDestroyView remove it. Each
 * refresh clears the overlay list and rebuilds it from the router's direct peers, the service's
 * peer locations and the TAK bridge markers, reusing one Marker and one Polyline per peer id from
 * two caches. A pulse animator keeps rewriting peerAlpha, which each refresh reads to fade peers
 * that are not green. A touch on the map pauses the zoom-to-fit for 30 seconds.
 */
package app.mesh.ui;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Collections;

import app.router.PeerLocation;
import net.almelix.mesh.routing.MeshRouter;
import net.almelix.mesh.routing.MeshRouter.DirectPeerInfo;
import net.almelix.mesh.routing.RouteEntry;
import net.almelix.mesh.ui.MainActivity;
import net.almelix.mesh.R;
import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.ui.DashboardActivity;
import status.PeerStatus;
import net.almelix.mesh.tak.TakBridgeManager;
import net.almelix.mesh.tak.TakMarker;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public final class MeshMapFragment extends Fragment {
    /**
     * Null until onViewCreated finds R.id.mapView, and null again after onDestroyView. Uses in
     * refreshOverlays and the lifecycle methods are guarded by null checks on it.
     */
    public MapView mapView;
    /**
     * Built once in the constructor and set on the map in onViewCreated.
     */
    public final TileUrlSource satelliteSource;
    /**
     * Created and started in onViewCreated; cancelled and cleared in onDestroyView.
     */
    public ValueAnimator pulseAnimator;
    public int mapTypeIndex = 2; // 0=Street, 1=Topo, 2=Satellite
    public final List<String> mapTypes = Arrays.asList("Street", "Topo", "Satellite");
    /**
     * Maps peer id to Marker and is kept across refreshes, so each peer keeps one Marker object.
     * refreshOverlays never removes entries, so a peer that stops being reported stays as a faded
     * stale marker until onDestroyView clears the cache.
     */
    public final LinkedHashMap markersByPeer = new LinkedHashMap();
    /**
     * Maps peer id to the Polyline from self to that peer, with the same lifetime and reuse as
     * markersByPeer.
     */
    public final LinkedHashMap routesByPeer = new LinkedHashMap();
    /**
     * Written by the map's touch listener on ACTION_DOWN. refreshOverlays compares it with the
     * current time to decide when the pause ends.
     */
    public long lastTouchTime;
    public boolean autoFitPaused;
    /**
     * pulseAnimator rewrites this between 1.0 and 0.3, but it is only read inside refreshOverlays.
     * Faded items therefore change opacity at each 2-second refresh, not with every animation
     * frame.
     */
    public float peerAlpha = 1.0f; // Fading for stale nodes
    public final long autoFitPauseMs = 30000; // 30s

    /**
     * Rebuilds the map in one pass: the self marker; a marker and line for each reported peer;
     * cached peers no longer reported; TAK beacons that are not mesh peers; then the auto-fit and
     * a redraw. Every drawn position is gathered into points for the fit.
     */
    public final void refreshOverlays(ChazMeshService chazMeshService) {
        MapView mapView = this.mapView;
        // Skips the pass when there is no map or the fragment is not attached, since
        // requireContext below throws when the fragment is not attached.
        if (mapView == null || !isAdded()) {
            return;
        }
        // Cleared before the router check, so a service without a router leaves an empty map.
        mapView.getOverlays().clear();

        MeshRouter meshRouter = chazMeshService.router;
        if (meshRouter == null) {
            return;
        }

        Location location = chazMeshService.lastLocation;
        Map peersById = meshRouter.getDirectPeers();
        // A copy of the service's peer locations, so every lookup in this pass reads one snapshot.
        Map locationsById = new LinkedHashMap(chazMeshService.peerLocations);

        ArrayList<GeoPoint> points = new ArrayList<>();

        // Self marker
        GeoPoint selfPoint = (location == null || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)) 
            ? new GeoPoint(38.0, -97.0) 
            : new GeoPoint(location.getLatitude(), location.getLongitude());
        // A missing fix, or one at exactly 0,0, places self at 38, -97, the same point
        // onViewCreated centres on. Self is always the first entry in points.
        points.add(selfPoint);
        
        Marker selfMarker = new Marker(mapView);
        selfMarker.setPosition(selfPoint);
        selfMarker.setAnchor(0.5f, 1.0f);
        selfMarker.setTitle(meshRouter.getNodeName().concat(" (Self)"));
        selfMarker.setSnippet("IP: " + meshRouter.getMeshIp() + "\nPeers: " + peersById.size());
        
        // If the drawable lookup throws, the marker keeps its default icon.
        try {
            Drawable drawable = ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_mylocation);
            if (drawable != null) {
                selfMarker.setIcon(drawable);
            } else {
                selfMarker.setDefaultIcon();
            }
        } catch (Exception e) {
            // Keep the default marker icon
        }
        mapView.getOverlays().add(selfMarker);

        // Peers + lines
        Set reportedPeers = new LinkedHashSet();
        for (Map.Entry entry : (Set<Map.Entry>) peersById.entrySet()) {
            String peerId = (String) entry.getKey();
            DirectPeerInfo directPeerInfo = (DirectPeerInfo) entry.getValue();
            reportedPeers.add(peerId);

            PeerLocation peerLocation = (PeerLocation) locationsById.get(peerId);
            // A peer with no usable location is placed near self at an offset taken from its id's
            // hashCode, so it stays in the same spot from one refresh to the next. For example,
            // hashCode 12345 gives 12345 % 100 = 45, so +0.0045 latitude, and 12345 >> 8 = 48, so
            // +0.0048 longitude. Negative hash codes give negative remainders, so each offset
            // stays within 0.0099 degrees either way.
            GeoPoint peerPoint = (peerLocation == null || (peerLocation.latitude == 0.0 && peerLocation.longitude == 0.0)) 
                ? new GeoPoint(selfPoint.getLatitude() + ((peerId.hashCode() % 100) * 0.0001), selfPoint.getLongitude() + (((peerId.hashCode() >> 8) % 100) * 0.0001))
                : new GeoPoint(peerLocation.latitude, peerLocation.longitude);
            points.add(peerPoint);
            
            RouteEntry routeInfo = meshRouter.getRoute(peerId);
            // A peer with no route entry is drawn as a non-gateway.
            boolean isGateway = routeInfo != null ? routeInfo.isGateway() : false;
            float qualityScore = directPeerInfo.getLinkQuality().qualityScore();
            String status = PeerStatus.statusFor(directPeerInfo.getLastSeenMs());
            int statusColor = PeerStatus.colorFor(status);
            // Integer division truncates, so 2999 ms since last seen shows as 2s ago.
            long secondsAgo = (System.currentTimeMillis() - directPeerInfo.getLastSeenMs()) / 1000;

            // Non-green peers fade
            boolean isGreen = status.equals("green");
            
            // Reuse existing marker or create new if not present
            Marker peerMarker = (Marker) this.markersByPeer.get(peerId);
            // Reusing the cached Marker keeps one object per peer. It was created for this same
            // MapView, because the cache is cleared whenever the view is destroyed.
            if (peerMarker == null) {
                peerMarker = new Marker(mapView);
                this.markersByPeer.put(peerId, peerMarker);
            }
            peerMarker.setPosition(peerPoint);
            peerMarker.setAnchor(0.5f, 1.0f);
            peerMarker.setTitle(directPeerInfo.getPeerName().concat(isGateway ? " [GW]" : ""));
            // Quality is truncated to a whole percent: a score of 0.876 becomes 87.
            peerMarker.setSnippet("IP: " + directPeerInfo.getMeshIp() + "\nTransport: " + directPeerInfo.getTransportType().getDisplayName() + "\nQuality: " + ((int) (100 * qualityScore)) + "%\nStatus: " + status + " (" + secondsAgo + "s ago)");
            
            // Fade icons for non-green peers
            float fade = isGreen ? 1.0f : this.peerAlpha;
            // Only a green status draws at full opacity. Other peers take the pulse value current
            // at this refresh.
            peerMarker.setAlpha(fade);
            
            try {
                Drawable drawable2 = ContextCompat.getDrawable(requireContext(), isGateway ? android.R.drawable.btn_star_big_on : android.R.drawable.ic_menu_compass);
                if (drawable2 != null) {
                    peerMarker.setIcon(drawable2);
                } else {
                    peerMarker.setDefaultIcon();
                }
            } catch (Exception e) {
                // Fallback
            }
            mapView.getOverlays().add(peerMarker);

            // Reuse route line
            Polyline route = (Polyline) this.routesByPeer.get(peerId);
            if (route == null) {
                route = new Polyline();
                this.routesByPeer.put(peerId, route);
            }
            // Each refresh replaces the line with a straight two-point segment from self to the
            // peer's current point.
            route.setPoints(Arrays.asList(selfPoint, peerPoint));
            Paint paint = route.getOutlinePaint();
            paint.setColor(statusColor);
            Paint paint2 = route.getOutlinePaint();
            paint2.setStrokeWidth(4.0f);
            Paint paint3 = route.getOutlinePaint();
            
            // Fade routes for non-green peers
            int routeAlpha = isGreen ? 255 : (int)(this.peerAlpha * 255);
            // Scales the pulse value to a paint alpha: 0.3 gives (int) 76.5 = 76.
            paint3.setAlpha(routeAlpha);
            mapView.getOverlays().add(route);
        }

        // Stale markers: peers no longer reported, drawn faded
        for (Map.Entry entry : (Set<Map.Entry>) this.markersByPeer.entrySet()) {
            // Cached peers that the router did not report in this pass keep their last position
            // and line. The marker is drawn at half the pulse opacity, and the route is recoloured
            // to the black status colour with alpha peerAlpha * 128. Their positions still count
            // for auto-fit.
            String id = (String) entry.getKey();
            Marker marker = (Marker) entry.getValue();
            
            if (!reportedPeers.contains(id)) {
                // Stale node - show with low opacity
                marker.setAlpha(this.peerAlpha * 0.5f);
                mapView.getOverlays().add(marker);
                GeoPoint position = marker.getPosition();
                points.add(position);
                
                Polyline route = (Polyline) this.routesByPeer.get(id);
                if (route != null) {
                    route.getOutlinePaint().setColor(PeerStatus.colorFor("black"));
                    route.getOutlinePaint().setAlpha((int)(this.peerAlpha * 128));
                    mapView.getOverlays().add(route);
                }
            }
        }

        // Beacon markers that are not mesh peers
        Iterable peerIds = peersById.keySet();
        // TAK marker ids are matched against CHAZ- plus each direct peer id, so beacons for peers
        // already drawn as mesh peers are not drawn twice.
        ArrayList peerCallsigns = new ArrayList();
        Iterator it = peerIds.iterator();
        while (it.hasNext()) {
            peerCallsigns.add("CHAZ-" + ((String) it.next()));
        }
        Set meshCallsigns = new LinkedHashSet(peerCallsigns);

        // Formats the beacons' last-update times as 24-hour clock times in the device's default
        // time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        TakBridgeManager takBridge = chazMeshService.getTakBridge();
        // With no TAK bridge, the beacon loop has nothing to draw.
        Map takMarkers = takBridge != null ? takBridge.getTakMarkers() : Collections.emptyMap();
        for (Map.Entry entry3 : (Set<Map.Entry>) takMarkers.entrySet()) {
            String markerId = (String) entry3.getKey();
            TakMarker takMarker = (TakMarker) entry3.getValue();
            if (!meshCallsigns.contains(markerId)) {
                // A beacon at exactly 0,0 is treated as having no position and is skipped.
                if (takMarker.latitude != 0.0 || takMarker.longitude != 0.0) {
                    GeoPoint beaconPoint = new GeoPoint(takMarker.latitude, takMarker.longitude);
                    points.add(beaconPoint);
                    
                    // Beacon markers are not cached; they are made anew on each refresh and
                    // anchored at their centre instead of at the bottom like peer markers.
                    Marker beaconMarker = new Marker(mapView);
                    beaconMarker.setPosition(beaconPoint);
                    beaconMarker.setAnchor(0.5f, 0.5f);
                    beaconMarker.setTitle(takMarker.callsign);
                    String markerType = takMarker.type;
                    beaconMarker.setSnippet("Type: " + markerType + "\nLast update: " + simpleDateFormat.format(new Date(takMarker.lastUpdateMs)));
                    
                    try {
                        Drawable drawable3 = ContextCompat.getDrawable(requireContext(), android.R.drawable.star_on);
                        if (drawable3 != null) {
                            beaconMarker.setIcon(drawable3);
                        } else {
                            beaconMarker.setDefaultIcon();
                        }
                    } catch (Exception e) {
                        // Fallback
                    }
                    mapView.getOverlays().add(beaconMarker);
                }
            }
        }

        // Auto-fit unless paused within the last autoFitPauseMs
        long currentTime = System.currentTimeMillis();
        // The pause ends at the first refresh more than autoFitPauseMs after the last touch. With
        // a touch at 10000 ms, a refresh at 40001 ms fits again, but one at exactly 40000 ms does
        // not.
        boolean pauseExpired = this.autoFitPaused && (currentTime - this.lastTouchTime) > this.autoFitPauseMs;
        if (pauseExpired) {
            this.autoFitPaused = false;
        }
        
        if (!this.autoFitPaused) {
            // With only the self point there is nothing to fit, so the map just centres on self.
            if (points.size() > 1) {
                try {
                    // Starting each bound at the opposite extreme lets the first point set all
                    // four.
                    double maxLat = -90.0;
                    double minLat = 90.0;
                    double maxLon = -180.0;
                    double minLon = 180.0;

                    for (GeoPoint p : points) {
                        if (p.getLatitude() > maxLat) maxLat = p.getLatitude();
                        if (p.getLatitude() < minLat) minLat = p.getLatitude();
                        if (p.getLongitude() > maxLon) maxLon = p.getLongitude();
                        if (p.getLongitude() < minLon) minLon = p.getLongitude();
                    }
                    
                    // 30% padding, at least 0.002 degrees
                    double paddingLat = Math.max(0.002, (maxLat - minLat) * 0.3);
                    // A span of 0.01 degrees pads by 0.003 on each side. A span of 0.001 would
                    // give 0.0003, so the 0.002 floor applies, which also keeps a box of identical
                    // points from being zero-sized.
                    double paddingLng = Math.max(0.002, (maxLon - minLon) * 0.3);
                    
                    // BoundingBox takes north, east, south, west. The zoom is not animated, and
                    // any exception from the fit falls back to centring on self.
                    mapView.zoomToBoundingBox(new BoundingBox(maxLat + paddingLat, maxLon + paddingLng, minLat - paddingLat, minLon - paddingLng), false);
                } catch (Exception ex) {
                    mapView.getController().setCenter(selfPoint);
                }
            } else {
                mapView.getController().setCenter(selfPoint);
            }
        }
        
        mapView.invalidate();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Sets osmdroid's user agent to the app's package name before the layout holding the
        // MapView is inflated.
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());
        View viewInflate = layoutInflater.inflate(R.layout.fragment_mesh_map, viewGroup, false);
        return viewInflate;
    }

    @Override
    public final void onDestroyView() {
        // Stops the periodic refresh first, so no refresh is queued after the map reference is
        // dropped below.
        handler.removeCallbacks(refresher);
        ValueAnimator valueAnimator = this.pulseAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.pulseAnimator = null;
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onDetach();
        }
        // Dropping the reference makes refreshOverlays, onPause and onResume skip the detached
        // map.
        this.mapView = null;
        // The markers and lines belong to this view's map; a new view makes its own
        this.markersByPeer.clear();
        this.routesByPeer.clear();
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the post in onResume, so refreshes run only while the fragment is resumed.
        handler.removeCallbacks(refresher);
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onResume();
        }
        // Posts the first refresh right away; the refresher then reschedules itself every 2000 ms.
        handler.post(refresher);
    }

    /** The host screen's mesh service, redrawn every 2 s while the map shows */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, since the handler is built on it, so overlay changes happen on the
     * UI thread. The service is taken from whichever host type matches. With neither host type, or
     * no service yet, the pass is skipped but the next one is still scheduled.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            ChazMeshService service = null;
            if (getActivity() instanceof MainActivity) service = ((MainActivity) getActivity()).meshService;
            if (getActivity() instanceof DashboardActivity) service = ((DashboardActivity) getActivity()).getMeshService();
            if (service != null) refreshOverlays(service);
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // If the layout lacks the id, map setup is skipped, but the animator and buttons are still
        // set up.
        this.mapView = (MapView) view.findViewById(R.id.mapView);
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setTileSource(this.satelliteSource);
            mapView.setMultiTouchControls(true);
            mapView.getController().setZoom(15.0);
            mapView.getController().setCenter(new GeoPoint(38.0, -97.0));
            // Returns false so the map still handles the touch for panning and zooming after the
            // pause is recorded.
            mapView.setOnTouchListener((v, event) -> {
                // A touch pauses the auto-fit for autoFitPauseMs
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.autoFitPaused = true;
                    this.lastTouchTime = System.currentTimeMillis();
                }
                return false;
            });
        }
        
        // Pulse animation
        this.pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.3f);
        // One leg from 1.0 to 0.3 takes 800 ms. REVERSE with INFINITE repeats plays it back and
        // forth, a full cycle every 1.6 s, until onDestroyView cancels it.
        this.pulseAnimator.setDuration(800);
        this.pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        this.pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.pulseAnimator.setInterpolator(new LinearInterpolator());
        this.pulseAnimator.addUpdateListener(animation -> this.peerAlpha = (Float) animation.getAnimatedValue());
        this.pulseAnimator.start();

        Button button = (Button) view.findViewById(R.id.buttonMapType);
        if (button != null) {
            button.setOnClickListener(new MapTileClickListener(this, 0));
        }

        Button button2 = (Button) view.findViewById(R.id.buttonRecenter);
        if (button2 != null) {
            button2.setOnClickListener(new MapTileClickListener(this, 1));
        }
    }

    public MeshMapFragment() {
        // ESRI World Imagery tiles
        String[] sources = { "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/" };
        // Kind 0, so tile URLs are the base plus zoom/y/x with no file ending, over zoom levels 0
        // to 18 with 256-pixel tiles. The .jpg ending is not used by that layout.
        this.satelliteSource = new TileUrlSource("ESRISatellite", 0, 18, 256, ".jpg", sources, 0);
    }
}
