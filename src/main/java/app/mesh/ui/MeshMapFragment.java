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

import app.router.DirectPeerInfo;
import app.router.MeshRouter;
import app.router.PeerLocation;
import app.router.RouteInfo;
import net.almelix.mesh.R;
import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.ui.DashboardActivity;
import status.PeerStatus;
import net.almelix.mesh.tak.TakBridgeManager;
import net.almelix.mesh.tak.TakMarker;

import org.osmdroid.views.MapView;

public final class MeshMapFragment extends z1.o_2 {
    public MapView mapView;
    public final TileUrlSource satelliteSource;
    public ValueAnimator pulseAnimator;
    public int mapTypeIndex = 2; // 0=Street, 1=Topo, 2=Satellite
    public final List mapTypes = t5.j_2.d(new String[]{"Street", "Topo", "Satellite"});
    public final LinkedHashMap markersByPeer = new LinkedHashMap();
    public final LinkedHashMap routesByPeer = new LinkedHashMap();
    public long lastRefreshTime;
    public boolean refreshPending;
    public float peerAlpha = 1.0f; // Fading for stale nodes
    public final long refreshIntervalMs = 30000; // 30s

    public final void refreshOverlays(ChazMeshService chazMeshService) {
        g6.j_2.f(chazMeshService, "service");
        MapView mapView = this.mapView;
        if (mapView == null || J0 == null || !Y) {
            return;
        }
        mapView.getOverlays().clear();

        MeshRouter meshRouter = chazMeshService.meshRouter;
        if (meshRouter == null) {
            return;
        }

        Location location = chazMeshService.lastLocation;
        Map peersById = t5.t_2.e(meshRouter.peerLastSeen);
        Map locationsById = t5.t_2.e(chazMeshService.peerLocations);

        ArrayList<mb.d_2> arrayList = new ArrayList<>();

        // Self marker
        mb.d_2 selfPoint = (location == null || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)) 
            ? new mb.d_2(38.0, -97.0) 
            : new mb.d_2(location.getLatitude(), location.getLongitude());
        arrayList.add(selfPoint);
        
        ob.d_2 selfMarker = new ob.d_2(mapView);
        selfMarker.g(selfPoint);
        selfMarker.g = 0.5f;
        selfMarker.h = 1.0f;
        selfMarker.b = meshRouter.displayName.concat(" (Self)");
        selfMarker.c = "IP: " + meshRouter.meshIp + "\nPeers: " + peersById.size();
        
        try {
            Drawable drawable = c1.c_2.b(z(), android.R.drawable.ic_menu_mylocation);
            if (drawable != null) {
                selfMarker.e = drawable;
            } else {
                selfMarker.f();
            }
        } catch (Exception e3) {
            // Keep the default marker icon
        }
        mapView.getOverlays().add(selfMarker);

        // Peers + lines
        Set linkedHashSet = new LinkedHashSet();
        for (Map.Entry entry : (Set<Map.Entry>) peersById.entrySet()) {
            String str = (String) entry.getKey();
            DirectPeerInfo directPeerInfo = (DirectPeerInfo) entry.getValue();
            linkedHashSet.add(str);

            PeerLocation peerLocation = (PeerLocation) locationsById.get(str);
            mb.d_2 peerPoint = (peerLocation == null || (peerLocation.latitude == 0.0 && peerLocation.longitude == 0.0)) 
                ? new mb.d_2(selfPoint.s + ((str.hashCode() % 100) * 0.0001), selfPoint.c + (((str.hashCode() >> 8) % 100) * 0.0001))
                : new mb.d_2(peerLocation.latitude, peerLocation.longitude);
            arrayList.add(peerPoint);
            
            RouteInfo routeInfo = (RouteInfo) t5.t_2.e(meshRouter.peers).get(str);
            boolean z = routeInfo != null ? routeInfo.isGateway : false;
            float qualityScore = directPeerInfo.linkQuality.qualityScore();
            int i2 = DashboardActivity.initMarker;
            String str2 = PeerStatus.statusFor(directPeerInfo.lastSeenMs);
            int statusColor = PeerStatus.colorFor(str2);
            long currentTimeMillis = (System.currentTimeMillis() - directPeerInfo.lastSeenMs) / 1000;

            // Non-green peers fade
            boolean z2 = str2.equals("green");
            
            // Reuse existing marker or create new if not present
            ob.d_2 peerMarker = (ob.d_2) this.markersByPeer.get(str);
            if (peerMarker == null) {
                peerMarker = new ob.d_2(mapView);
                this.markersByPeer.put(str, peerMarker);
            }
            peerMarker.g(peerPoint);
            peerMarker.g = 0.5f;
            peerMarker.h = 1.0f;
            peerMarker.b = directPeerInfo.peerName.concat(z ? " [GW]" : "");
            peerMarker.c = "IP: " + directPeerInfo.meshIp + "\nTransport: " + directPeerInfo.transportType.getDisplayName() + "\nQuality: " + ((int) (100 * qualityScore)) + "%\nStatus: " + str2 + " (" + currentTimeMillis + "s ago)";
            
            // Fade icons for non-green peers
            float fade = z2 ? 1.0f : this.peerAlpha;
            peerMarker.j = fade;
            
            try {
                Drawable drawable2 = c1.c_2.b(z(), z ? android.R.drawable.btn_star_big_on : android.R.drawable.ic_menu_compass);
                if (drawable2 != null) {
                    peerMarker.e = drawable2;
                } else {
                    peerMarker.f();
                }
            } catch (Exception e4) {
                // Fallback
            }
            mapView.getOverlays().add(peerMarker);

            // Reuse route line
            ob.h route = (ob.h) this.routesByPeer.get(str);
            if (route == null) {
                route = new ob.h();
                this.routesByPeer.put(str, route);
            }
            route.e.a.clear();
            route.e.a.add(selfPoint);
            route.e.h = false;
            route.e.i = false;
            route.e.a.add(peerPoint);
            route.e.h = false;
            route.e.i = false;
            route.n = true;
            Paint paint = route.g;
            paint.setColor(statusColor);
            route.n = true;
            Paint paint2 = route.g;
            paint2.setStrokeWidth(4.0f);
            route.n = true;
            Paint paint3 = route.g;
            
            // Fade routes for non-green peers
            int routeAlpha = z2 ? 255 : (int)(this.peerAlpha * 255);
            paint3.setAlpha(routeAlpha);
            mapView.getOverlays().add(route);
        }

        // Stale markers: peers no longer reported, drawn faded
        for (Map.Entry entry : (Set<Map.Entry>) this.markersByPeer.entrySet()) {
            String id = (String) entry.getKey();
            ob.d_2 marker = (ob.d_2) entry.getValue();
            
            if (!linkedHashSet.contains(id)) {
                // Stale node - show with low opacity
                marker.j = this.peerAlpha * 0.5f;
                mapView.getOverlays().add(marker);
                mb.d_2 position = marker.f;
                g6.j_2.e(position, "getPosition(...)");
                arrayList.add(position);
                
                ob.h route = (ob.h) this.routesByPeer.get(id);
                if (route != null) {
                    route.n = true;
                    int i3 = DashboardActivity.initMarker;
                    route.g.setColor(PeerStatus.colorFor("black"));
                    route.n = true;
                    route.g.setAlpha((int)(this.peerAlpha * 128));
                    mapView.getOverlays().add(route);
                }
            }
        }

        // Beacon markers that are not mesh peers
        Iterable peerIds = peersById.keySet();
        ArrayList peerCallsigns = new ArrayList(t5.k_2.g(peerIds));
        Iterator it2 = peerIds.iterator();
        while (it2.hasNext()) {
            peerCallsigns.add("CHAZ-" + ((String) it2.next()));
        }
        Set linkedHashSet2 = t5.i.K(peerCallsigns);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        TakBridgeManager takBridge = chazMeshService.getTakBridge();
        Map mapE = takBridge != null ? t5.t_2.e(takBridge.getTakMarkers()) : t5.r_2.c;
        for (Map.Entry entry3 : (Set<Map.Entry>) mapE.entrySet()) {
            String str3 = (String) entry3.getKey();
            TakMarker takMarker = (TakMarker) entry3.getValue();
            if (!linkedHashSet2.contains(str3)) {
                if (takMarker.latitude != 0.0 || takMarker.longitude != 0.0) {
                    mb.d_2 beaconPoint = new mb.d_2(takMarker.latitude, takMarker.longitude);
                    arrayList.add(beaconPoint);
                    
                    ob.d_2 beaconMarker = new ob.d_2(mapView);
                    beaconMarker.g(beaconPoint);
                    beaconMarker.g = 0.5f;
                    beaconMarker.h = 0.5f;
                    beaconMarker.b = takMarker.callsign;
                    String str4 = takMarker.type;
                    beaconMarker.c = "Type: " + str4 + "\nLast update: " + simpleDateFormat.format(new Date(takMarker.lastUpdateMs));
                    
                    try {
                        Drawable drawable3 = c1.c_2.b(z(), android.R.drawable.star_on);
                        if (drawable3 != null) {
                            beaconMarker.e = drawable3;
                        } else {
                            beaconMarker.f();
                        }
                    } catch (Exception e6) {
                        // Fallback
                    }
                    mapView.getOverlays().add(beaconMarker);
                }
            }
        }

        // Auto-fit unless paused within the last refreshIntervalMs
        long currentTime = System.currentTimeMillis();
        boolean shouldAutoFit = this.refreshPending && (currentTime - this.lastRefreshTime) > this.refreshIntervalMs;
        if (shouldAutoFit) {
            this.refreshPending = false;
        }
        
        if (!this.refreshPending) {
            if (arrayList.size() > 1) {
                try {
                    double maxLat = -90.0;
                    double minLat = 90.0;
                    double maxLon = -180.0;
                    double minLon = 180.0;

                    for (mb.d_2 p : arrayList) {
                        if (p.s > maxLat) maxLat = p.s;
                        if (p.s < minLat) minLat = p.s;
                        if (p.c > maxLon) maxLon = p.c;
                        if (p.c < minLon) minLon = p.c;
                    }
                    
                    // 30% padding, at least 0.002 degrees
                    double paddingLat = Math.max(0.002, (maxLat - minLat) * 0.3);
                    double paddingLng = Math.max(0.002, (maxLon - minLon) * 0.3);
                    
                    mapView.g(new mb.a_2(maxLat + paddingLat, maxLon + paddingLng, minLat - paddingLat, minLon - paddingLng));
                } catch (Exception ex) {
                    ((nb.f_2) mapView.getController()).c(selfPoint);
                }
            } else {
                ((nb.f_2) mapView.getController()).c(selfPoint);
            }
        }
        
        mapView.invalidate();
    }

    @Override
    public final View n(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        g6.j_2.f(layoutInflater, "inflater");
        gb.a_2.f().a = z().getPackageName();
        View viewInflate = layoutInflater.inflate(R.layout.fragment_mesh_map, viewGroup, false);
        g6.j_2.e(viewInflate, "inflate(...)");
        return viewInflate;
    }

    @Override
    public final void o() {
        ValueAnimator valueAnimator = this.pulseAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.pulseAnimator = null;
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.b();
        }
        this.mapView = null;
        this.T0 = true;
    }

    @Override
    public final void r() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            ob.b_2 overlayManager = (ob.b_2) mapView.getOverlayManager();
            ob.j_2 tilesOverlay = overlayManager.c;
            for (ob.e_2 overlay : (Iterable<ob.e_2>) new l6.i(1, overlayManager)) {
                overlay.getClass();
            }
        }
        this.T0 = true;
    }

    @Override
    public final void s() {
        this.T0 = true;
        MapView mapView = this.mapView;
        if (mapView != null) {
            ob.b_2 overlayManager = (ob.b_2) mapView.getOverlayManager();
            ob.j_2 tilesOverlay = overlayManager.c;
            for (ob.e_2 overlay : (Iterable<ob.e_2>) new l6.i(1, overlayManager)) {
                overlay.getClass();
            }
        }
    }

    @Override
    public final void w(View view) {
        g6.j_2.f(view, "view");
        this.mapView = (MapView) view.findViewById(R.id.mapView);
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setTileSource(this.satelliteSource);
            mapView.setMultiTouchControls(true);
            nb.f_2 controller = (nb.f_2) mapView.getController();
            controller.a.e(15.0);
            ((nb.f_2) mapView.getController()).c(new mb.d_2(38.0, -97.0));
            mapView.setOnTouchListener(new b5.j_2(1, this));
        }
        
        // Pulse animation
        this.pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.3f);
        this.pulseAnimator.setDuration(800);
        this.pulseAnimator.setRepeatMode(2);
        this.pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.pulseAnimator.setInterpolator(new LinearInterpolator());
        this.pulseAnimator.addUpdateListener(new b5.i(1, this));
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
        this.satelliteSource = new TileUrlSource("ESRISatellite", 0, 18, 256, ".jpg", sources, 0, 0);
    }
}
