/*
 * Builds an SDK Product from a library id and a product index. createProduct copies the bundled
 * library asset to a file, has the shared ProductManager load it from that path, and then picks
 * the product definition by index.
 */
package arklib.support.product.loader;

import android.content.Context;

import arklib.core.ArkException;

import com.quarivik.Library;
import com.quarivik.ProductDefinitionList;
import com.quarivik.Product;
import com.quarivik.ProductManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads products for the SDK. The product library of a library id ships as the app asset
 * "<libraryId>.library"; the SDK loads libraries from a path, so the asset is copied to the app's
 * files directory first.
 */
public class ArkFactory {

    /**
     * Eager singleton that holds no state of its own, so one instance serves every caller.
     */
    private static final ArkFactory instance = new ArkFactory();

    public static ArkFactory getInstance() {
        return instance;
    }

    public ProductManager getProductManager() {
        return ProductManager.getInstance();
    }

    /**
     * Returns null when the library holds no product at productId.
     */
    public Product createProduct(Context context, int libraryId, int productId) {
        // The asset is copied again on every call, overwriting any earlier copy. A missing asset
        // throws ArkException rather than giving null.
        Library library = getProductManager().loadLibraryFromFile(copyAsset(context, libraryId + ".library"));
        ProductDefinitionList products = library.getProducts();
        // Valid indices run from 0 to count-1, e.g. with 3 products both 3 and -1 give null.
        if (productId < 0 || productId >= products.getCount()) {
            return null;
        }
        return products.getItem(productId).createProduct();
    }

    private String copyAsset(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream; each chunk is at most
            // 8192 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The IOException is wrapped so that callers see the SDK's unchecked failure type,
            // with the asset name in its message.
            throw new ArkException("no product library " + name + ": " + e.getMessage());
        }
        return file.getAbsolutePath();
    }
}
