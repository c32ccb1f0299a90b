package de.almelor.os4;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps NsdManager for DNS-SD discovery, resolution and registration, and forwards resolved or
 * lost services to native code. The maps are plain HashMaps touched from NSD callbacks and from
 * callers, so the class relies on callers not racing on them.
 */
public class ServiceManager {

    private static final String TAG = "NetworkServiceManager";
    private Context context;

    // Service registration with proper lifecycle tracking
    private static class ServiceRegistration {
        NsdServiceInfo serviceInfo;
        NsdManager.RegistrationListener listener;
        boolean isRegistered;
        boolean isPending;

        /**
         * New entries start pending and not registered, which lets unregisterService act before
         * onServiceRegistered arrives.
         */
        ServiceRegistration(NsdServiceInfo serviceInfo, NsdManager.RegistrationListener listener) {
            this.serviceInfo = serviceInfo;
            this.listener = listener;
            this.isRegistered = false;
            this.isPending = true;
        }

        /**
         * False only after a failed unregistration, which clears both flags.
         */
        boolean canUnregister() {
            return isRegistered || isPending;
        }
    }

    // Discovery and service management
    private NsdManager nsdmanager;
    /**
     * Keyed by "name:type", e.g. "Desk:_rpanel._tcp.", so the same name under two types is kept as
     * two entries.
     */
    private Map<String, NsdServiceInfo> discoveredServices = new HashMap<>();
    /**
     * One listener per service type; a second start for a type that is already present is refused.
     */
    private Map<String, NsdManager.DiscoveryListener> discoveryListeners = new HashMap<>();
    /**
     * Entries stay here while pending, so a repeat registerService for the same key is refused
     * even before the platform confirms it.
     */
    private Map<String, ServiceRegistration> registeredServices = new HashMap<>();

    public ServiceManager(Context context) {
        this.context = context;
        nsdmanager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Native hook for non-OCA services. added is true on resolve and false on loss; attributes are
     * null on loss.
     */
    public native int onServiceChanged(boolean added, String serviceName, String serviceType, String address, int port, Map<String, byte[]> serviceAttributes);

    /**
     * Native hook for the two OCA service types; arguments follow the same rules as
     * onServiceChanged.
     */
    public native int onOcaServiceChanged(boolean added, String serviceName, String serviceType, String address, int port, Map<String, byte[]> serviceAttributes);

    /**
     * Returns false without touching NsdManager if a listener for this type already exists.
     */
    public boolean startServiceDiscovery(String serviceType) {
        if (discoveryListeners.containsKey(serviceType)) {
            Log.d(TAG, "Discovery already started for service type: " + serviceType);
            return false;
        }

        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Service discovery started for: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service found: " + serviceInfo.getServiceName() + " (" + serviceInfo.getServiceType() + ")");
                // Same "name:type" key format used everywhere else, so lookups and removals line
                // up.
                String key = serviceInfo.getServiceName() + ":" + serviceInfo.getServiceType();
                discoveredServices.put(key, serviceInfo);

                // Each found service is resolved right away; its host, port and attributes reach
                // native code only from the resolve callback.
                resolveServiceInfo(serviceInfo);

            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service lost: " + serviceInfo.getServiceName() + " (" + serviceInfo.getServiceType() + ")");
                String key = serviceInfo.getServiceName() + ":" + serviceInfo.getServiceType();
                discoveredServices.remove(key);

                // Both OCA types go to onOcaServiceChanged, also in the trailing-dot form that
                // discovery callbacks carry. Host is often unset on a lost service, so "unknown" is
                // passed then.
                if (serviceInfo.getServiceType().equals("._oca._tcp") || serviceInfo.getServiceType().equals("._ocasec._tcp")
                        || serviceInfo.getServiceType().equals("_oca._tcp.") || serviceInfo.getServiceType().equals("_ocasec._tcp.")) {
                    onOcaServiceChanged(false, serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                                               (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown"),
                                               serviceInfo.getPort(), null);
                } else {
                    onServiceChanged(false, serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                                        (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown"),
                                        serviceInfo.getPort(), null);
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Service discovery stopped for: " + serviceType);
                // Keeps the map in step when the platform confirms the stop, so the type can be
                // started again; an entry that a restart has already replaced stays.
                discoveryListeners.remove(serviceType, this);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed for " + serviceType + " Error code:" + errorCode);
                // Drops the map entry so a later start for this type is not refused. The platform
                // has already dropped the listener, so it is not stopped.
                discoveryListeners.remove(serviceType, this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // The platform has already dropped the listener, so it is not stopped again.
                Log.e(TAG, "Stop discovery failed for " + serviceType + " Error code:" + errorCode);
            }
        };

        // Stored before discoverServices is called, so a failure callback that removes the entry
        // always finds it present.
        discoveryListeners.put(serviceType, discoveryListener);
        nsdmanager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        Log.d(TAG, "discoveryListener: " + serviceType);

        return true;
    }

    /**
     * Always returns true; the per-type results, including refused duplicates, are ignored.
     */
    public boolean startServiceDiscovery(String[] serviceTypes) {
        for (String serviceType : serviceTypes) {
            startServiceDiscovery(serviceType);
        }
        return true;
    }

    // Register a service with proper lifecycle management
    public boolean registerService(String serviceName, String serviceType, int port, Map<String, String> serviceAttributes) {
        // Same key format as unregisterService, so both must be called with identical name and
        // type strings.
        String serviceKey = serviceName + ":" + serviceType;

        if (registeredServices.containsKey(serviceKey)) {
            Log.d(TAG, "Service already registered: " + serviceKey);
            return false;
        }
        Log.d(TAG, "Service registering: " + serviceKey);

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(port);

        // Set service attributes if provided
        if (serviceAttributes != null && !serviceAttributes.isEmpty()) {
            for (Map.Entry<String, String> entry : serviceAttributes.entrySet()) {
                serviceInfo.setAttribute(entry.getKey(), entry.getValue());
            }
        }

        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service registered: " + serviceInfo.getServiceName());
                // The callback looks the entry up by key rather than holding it, so it does
                // nothing if the entry was already dropped, for example by unregisterAllServices.
                ServiceRegistration registration = registeredServices.get(serviceKey);
                if (registration != null) {
                    registration.isRegistered = true;
                    registration.isPending = false;
                }
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "Service registration failed: " + serviceInfo.getServiceName() + " Error: " + errorCode);
                ServiceRegistration registration = registeredServices.get(serviceKey);
                if (registration != null) {
                    registration.isPending = false;
                }
                // Remove failed registration
                registeredServices.remove(serviceKey);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service unregistered: " + serviceInfo.getServiceName());
                // Remove from map when actually unregistered
                registeredServices.remove(serviceKey);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "Service unregistration failed: " + serviceInfo.getServiceName() + " Error: " + errorCode);
                ServiceRegistration registration = registeredServices.get(serviceKey);
                if (registration != null) {
                    // Both flags cleared: canUnregister now returns false and the entry stays in
                    // the map, so this key can be neither unregistered nor registered again.
                    registration.isRegistered = false;
                    registration.isPending = false;
                }
            }
        };

        // Create registration entry with pending status
        ServiceRegistration registration = new ServiceRegistration(serviceInfo, listener);
        // Put in the map before registerService, so the callbacks can always find their entry.
        registeredServices.put(serviceKey, registration);

        nsdmanager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);
        return true;
    }

    public void unregisterService() {
        // Fixed name and type; this must match exactly the strings used at registration.
        unregisterService("SONICUE Control", "_rpanel._tcp.");
    }

    // Safe service unregistration
    public boolean unregisterService(String serviceName, String serviceType) {
        String serviceKey = serviceName + ":" + serviceType;
        ServiceRegistration registration = registeredServices.get(serviceKey);

        Log.d(TAG, "Attempting to unregister service: " + serviceKey);

        // A missing key or a failed earlier unregistration returns false and makes no platform
        // call.
        if (registration != null && registration.canUnregister()) {
            Log.d(TAG, "Unregistering service (registered: " + registration.isRegistered +
                    ", pending: " + registration.isPending + "): " + serviceKey);
            nsdmanager.unregisterService(registration.listener);
            return true;
        } else {
            Log.d(TAG, "Service not found or not unregisterable: " + serviceKey);
            return false;
        }
    }

    // Unregister all registered services with proper lifecycle handling
    public void unregisterAllServices() {
        // Iterates a copy, since onServiceUnregistered may remove entries while the loop runs;
        // clear() comes afterwards.
        for (Map.Entry<String, ServiceRegistration> entry : new HashMap<>(registeredServices).entrySet()) {
            ServiceRegistration registration = entry.getValue();
            if (registration.canUnregister()) {
                Log.d(TAG, "Unregistering all - service: " + entry.getKey());
                nsdmanager.unregisterService(registration.listener);
            }
        }
        // Cleared at once rather than waiting for onServiceUnregistered, whose later removals then
        // find nothing.
        registeredServices.clear();
    }

    // Stop service discovery for a specific type
    public boolean stopServiceDiscovery(String serviceType) {
        NsdManager.DiscoveryListener listener = discoveryListeners.get(serviceType);
        if (listener != null) {
            // The entry is also removed here, so the onDiscoveryStopped removal that follows finds
            // nothing to do.
            nsdmanager.stopServiceDiscovery(listener);
            discoveryListeners.remove(serviceType);
            Log.d(TAG, "Stopped discovery for service type: " + serviceType);
            return true;
        }
        return false;
    }

    // Stop all discovery
    public void stopServiceDiscovery() {
        // Iterates a copy, since onDiscoveryStopped may remove entries while the loop runs.
        for (Map.Entry<String, NsdManager.DiscoveryListener> entry : new HashMap<>(discoveryListeners).entrySet()) {
            nsdmanager.stopServiceDiscovery(entry.getValue());
            Log.d(TAG, "Stopped discovery for service type: " + entry.getKey());
        }
        discoveryListeners.clear();
        // Discovered services are dropped together with the listeners, so the cache never outlives
        // discovery.
        discoveredServices.clear();
    }

    // Get list of discovered services
    public Map<String, NsdServiceInfo> getDiscoveredServices() {
        // Returns a copy, so callers can iterate it while callbacks change the live map.
        return new HashMap<>(discoveredServices);
    }

    // Get discovered services by type
    public Map<String, NsdServiceInfo> getDiscoveredServicesByType(String serviceType) {
        Map<String, NsdServiceInfo> servicesByType = new HashMap<>();
        for (Map.Entry<String, NsdServiceInfo> entry : discoveredServices.entrySet()) {
            if (entry.getValue().getServiceType().equals(serviceType)) {
                servicesByType.put(entry.getKey(), entry.getValue());
            }
        }
        return servicesByType;
    }

    // Check if discovering a specific service type
    public boolean isDiscoveringServiceType(String serviceType) {
        return discoveryListeners.containsKey(serviceType);
    }

    // Get all discovery types currently active
    public String[] getActiveDiscoveryTypes() {
        // Returns a zero-length array when no discovery is active.
        return discoveryListeners.keySet().toArray(new String[0]);
    }

    /**
     * Forces resolution of a specific service using a fresh NsdServiceInfo.
     * @param serviceName The service name to resolve
     * @param serviceType The service type to resolve
     */

    public void forceResolveService(String serviceName, String serviceType) {
        Log.d(TAG, "Force resolving service with fresh NsdServiceInfo: " + serviceName + " (" + serviceType + ")");

        // Create completely fresh service info object
        NsdServiceInfo freshServiceInfo = new NsdServiceInfo();
        freshServiceInfo.setServiceName(serviceName);
        freshServiceInfo.setServiceType(serviceType);

        // Don't set any other fields - let the resolve process fill them
        resolveServiceInfoEx(freshServiceInfo);
    }

    /**
     * Forces re-discovery and resolution of a specific service.
     * This clears any cached service info and starts fresh.
     * @param serviceName The service name to re-discover
     * @param serviceType The service type to re-discover
     */

    public void reconfirmService(String serviceName, String serviceType) {
        String discoveryKey = serviceName + ":" + serviceType;

        Log.d(TAG, "Force reconfirming service: " + discoveryKey);

        // Remove from discovered services to force re-discovery
        discoveredServices.remove(discoveryKey);

        // Restart discovery for this service type
        restartDiscoveryForServiceType(serviceType);
    }

    /**
     * Restarts service discovery for a specific service type.
     * This forces all services of that type to be re-discovered.
     * @param serviceType The service type to restart discovery for
     */

    public void restartDiscoveryForServiceType(String serviceType) {
        Log.d(TAG, "Restarting discovery for service type: " + serviceType);

        // Stop existing discovery for this type
        stopServiceDiscovery(serviceType);

        // Clear cached services of this type
        discoveredServices.entrySet().removeIf(entry ->
                entry.getValue().getServiceType().equals(serviceType));

        // Small delay then restart discovery
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Restarts on the main looper after 100 ms. If a stop is still pending, the old entry may
        // still be present and the restart is refused.
        handler.postDelayed(() -> {
            startServiceDiscovery(serviceType);
        }, 100);
    }

    /**
     * Force re-resolution of a specific discovered service.
     * This re-queries the service for updated information.
     * @param serviceName The service name to resolve
     * @param serviceType The service type to resolve
     */

    public void resolveSpecificService(String serviceName, String serviceType) {
        String discoveryKey = serviceName + ":" + serviceType;
        // Dropped before resolving, so the entry reappears only if resolution succeeds.
        discoveredServices.remove(discoveryKey);

        // Create a fresh NsdServiceInfo for resolution
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(serviceType);

        Log.d(TAG, "Force resolving specific service: " + serviceName + " (" + serviceType + ")");
        resolveServiceInfoEx(serviceInfo);
    }

    /**
     * Resolve all discovered services again.
     * This forces re-resolution even if services were previously resolved.
     */

    public void resolveAllDiscoveredServices() {
        Log.d(TAG, "Resolving all " + discoveredServices.size() + " discovered services");

        // Resolve callbacks put into this map later, not during this loop.
        for (NsdServiceInfo serviceInfo : discoveredServices.values()) {
            resolveServiceInfo(serviceInfo);
        }
    }


    // resolve services by name and serviceType
    private void resolveServiceInfoEx(NsdServiceInfo serviceInfo) {
        nsdmanager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolution failed for " + serviceInfo.getServiceName() + " (" + serviceInfo.getServiceType() + ") Error: " + errorCode);
                // Another resolve is still running: tried again shortly, so the service still
                // reaches native code.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> resolveServiceInfoEx(serviceInfo), 100);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "resolveServiceInfoEx Service resolved: " + serviceInfo.getServiceName() + " Host: " + (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown") + " Port: " + serviceInfo.getPort()
                );

                // Get all service attributes
                Map<String, byte[]> attributes = serviceInfo.getAttributes();
                if (attributes == null || attributes.isEmpty()) {
                    Log.d(TAG, "No service attributes available");
                }

                // Overwrites any earlier entry for the key with the resolved info, which carries
                // host and port.
                String key = serviceInfo.getServiceName() + ":" + serviceInfo.getServiceType();
                discoveredServices.put(key, serviceInfo);

                if (serviceInfo.getServiceType().equals("._oca._tcp") || serviceInfo.getServiceType().equals("._ocasec._tcp")) {
                    onOcaServiceChanged(true, serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                                               (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown"),
                                               serviceInfo.getPort(), attributes);
                } else {
                    onServiceChanged(true, serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                                        (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown"),
                                        serviceInfo.getPort(), attributes);
                }

            }

        });
    }

    // resolve services from the discovery listener
    private void resolveServiceInfo(NsdServiceInfo serviceInfo) {
        nsdmanager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolution failed for " + serviceInfo.getServiceName() + " (" + serviceInfo.getServiceType() + ") Error: " + errorCode);
                // Another resolve is still running: tried again shortly, so the service still
                // reaches native code.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> resolveServiceInfo(serviceInfo), 100);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "resolveServiceInfo Service resolved: " + serviceInfo.getServiceName() + " Type: " + serviceInfo.getServiceType()
                        + " Host: " + (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown") + " Port: " + serviceInfo.getPort()
                );

                // Get all service attributes
                Map<String, byte[]> attributes = serviceInfo.getAttributes();
                if (attributes == null || attributes.isEmpty()) {
                    Log.d(TAG, "No service attributes available");
                }

                String key = serviceInfo.getServiceName() + ":" + serviceInfo.getServiceType();
                discoveredServices.put(key, serviceInfo);
                // Both OCA types go to onOcaServiceChanged, as in onServiceLost.
                if (serviceInfo.getServiceType().equals("._oca._tcp" ) || serviceInfo.getServiceType().equals("._ocasec._tcp")) {
                    onOcaServiceChanged(true, serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                                               (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown"),
                                               serviceInfo.getPort(), attributes);
                } else {
                    onServiceChanged(true, serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                                        (serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : "unknown"),
                                        serviceInfo.getPort(), attributes);
                }
            }

        });
    }

    // Get service attributes by name and type
    public Map<String, byte[]> getServiceAttributes(String serviceName, String serviceType) {
        String serviceKey = serviceName + ":" + serviceType;
        // Reads through a copy of the cache; returns null when the service is not cached.
        NsdServiceInfo serviceInfo = getDiscoveredServices().get(serviceKey);

        if (serviceInfo != null) {
            return serviceInfo.getAttributes();
        }
        return null;
    }

    // Helper method to get a specific attribute value as String
    public String getServiceAttribute(String serviceName, String serviceType, String attributeName) {
        Map<String, byte[]> attributes = getServiceAttributes(serviceName, serviceType);
        if (attributes != null && attributes.containsKey(attributeName)) {
            byte[] value = attributes.get(attributeName);
            // Decoded with the platform default charset; a key present with a null value gives
            // null.
            return value != null ? new String(value) : null;
        }
        return null;
    }

    // Method to print all discovered services
    public void printDiscoveredServicesSummary() {
        Map<String, NsdServiceInfo> services = getDiscoveredServices();

        Log.d(TAG, "=== Discovered Services Summary ===");
        Log.d(TAG, "Total services found: " + services.size());

        for (Map.Entry<String, NsdServiceInfo> entry : services.entrySet()) {
            NsdServiceInfo service = entry.getValue();
            String host = (service.getHost() != null) ? service.getHost().getHostAddress() : "unknown";

            Log.d(TAG, "Service: " + service.getServiceName() +
                    " | Type: " + service.getServiceType() +
                    " | Host: " + host +
                    " | Port: " + service.getPort());

        }
    }

    /**
     * Stop all discovery and unregister all services
     */
    public void destroy() {

        // Discovery is stopped first, then registrations are released.
        stopServiceDiscovery();
        unregisterAllServices();

    }

}
