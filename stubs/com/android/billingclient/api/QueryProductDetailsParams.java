// Stand-in for Google Play Billing's product query parameters (com.android.billingclient.api),
// from a billing service not rebuilt here: it lists the product ids and types that are asked.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders that reject a missing product id or type or an empty product list, plus a
 * package-private asks check that looks for an exact id-and-type match among the products
 * requested.
 */
public final class QueryProductDetailsParams {

    public static final class Product {

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                if (productId == null || productType == null) {
                    throw new IllegalArgumentException("A product id and a product type are required.");
                }
                return new Product(productId, productType);
            }
        }

        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static final class Builder {
        private List<Product> productList;

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            if (productList == null || productList.isEmpty()) {
                throw new IllegalArgumentException("A product list is required.");
            }
            return new QueryProductDetailsParams(productList);
        }
    }

    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Whether a product of this id and type is among those asked. */
    boolean asks(String productId, String productType) {
        for (Product product : productList) {
            if (product.productId.equals(productId) && product.productType.equals(productType)) {
                return true;
            }
        }
        return false;
    }
}
