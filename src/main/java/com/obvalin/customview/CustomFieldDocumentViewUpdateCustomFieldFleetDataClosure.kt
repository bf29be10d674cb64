package com.obvalin.customview

import com.google.gson.reflect.TypeToken
import java.util.ArrayList

/**
 * <p>
 * custom field document view fleet data type token
</p> *
 */

class CustomFieldDocumentViewUpdateCustomFieldFleetDataClosure internal constructor() : TypeToken<ArrayList<String>>()
