// A stand-in for Adyen Checkout's ModelObject (com.adyen.checkout:components-core), for runs and tests.
package com.adyen.checkout.core.model;

import org.json.JSONObject;

/**
 * Unlike Adyen's ModelObject, this one is not Parcelable.
 */
public abstract class ModelObject {

    public interface Serializer<T extends ModelObject> {
        T deserialize(JSONObject jsonObject);
    }
}
