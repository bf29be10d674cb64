package com.obvalin.customview

import com.google.gson.reflect.TypeToken
import java.util.ArrayList

/**
 * <p>
 * custom field document view render type token
</p> *
 */

class CustomFieldDocumentViewRenderClosure internal constructor() : TypeToken<ArrayList<String>>()
