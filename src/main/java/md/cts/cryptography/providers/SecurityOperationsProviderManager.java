package md.cts.cryptography.providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manage the security opeartion providers
 */
public final class SecurityOperationsProviderManager {

    private static final Logger logger
            = LoggerFactory.getLogger(SecurityOperationsProviderManager.class);
    private static final String DEFAULT_PROVIDER = "DEFAULT PROVIDER";
    private static SecurityOperationsProviderManager instance = null;
    /**
     * Synchronized so concurrent register, get and remove calls do not corrupt the map.
     */
    private final Map<String, SecurityOperationProvider> providers
            = Collections.synchronizedMap(new HashMap<String, SecurityOperationProvider>());
    
    /** 
     * Lazy getInstance for Singleton Pattern para manejar i agregar los proveedores de ceritificados 
     */
    private static synchronized SecurityOperationsProviderManager getInstance() {
        // The default provider is added only when the instance is first created. Registering under
        // "DEFAULT PROVIDER" replaces it, and removing that name makes getDefault return null.
        if (instance == null) {
            instance = new SecurityOperationsProviderManager();
            instance.providers.put(DEFAULT_PROVIDER, new DefaultSecurityOperationsProvider());
        }
        return instance;
    }

     /**
     * Registers the specified SecurityOperationProvider for later use.
     *
     * @param name name under which the provider is registered
     * @param provider provider to register
     */
    public static void registerProvider(String name, SecurityOperationProvider provider){
        logger.info("registerProvider name={} provider={}", name, provider);
        // put replaces any provider already registered under the same name.
        getInstance().providers.put(name,provider);
    }
    

    /**
     * Returns the provider registered under a specific name.
     *
     * @param name name of the provider to return
     * @return security operation provider
     */
    public static SecurityOperationProvider getProvider(String name) {
        // Returns null when nothing is registered under the name.
        return getInstance().providers.get(name);
    }
    
    /**
     * Returns the default provider.
     *
     * @return security operation provider
     */
    public static SecurityOperationProvider getDefault() {
        return getProvider(DEFAULT_PROVIDER);
    }

    /**
     * Removes the provider registered under the specified name.
     *
     * @param name name of the provider to remove
     */
    public static void removeProvider(String name) {
        logger.info("removeProvider name={}", name);
        getInstance().providers.remove(name);
    }
    
    public static void debug() {

        StringBuilder b = new StringBuilder();
        b.append("---SecurityOperationsProviderManager---\r\n");
        b.append("providers size = ");
        // If no instance exists yet, only the header and footer are printed, and no instance is
        // created.
        if (instance != null) {
            b.append(instance.providers.size());
            b.append("\r\n");
            for (Map.Entry<String, SecurityOperationProvider> x : instance.providers.entrySet()) {
                b.append("name: ");
                b.append(x.getKey());
                b.append("\r\n");
                b.append("class: ");
                b.append(x.getValue().toString());
                b.append("\r\n");
            }
        }
        
        b.append("-----\r\n");
        System.out.println(b);
    }
}
