// Generated-code equivalent: the mapper DataBindingUtil instantiates, which the data-binding
// compiler (which doesn't run in this Maven build) writes into every app; it merges the app's mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.obvalin.DataBinderMapperImpl());
    }
}
