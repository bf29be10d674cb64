// Generated-code equivalent: the binding-adapter component the data-binding compiler (which
// doesn't run in this Maven build) writes into every app; this app has no binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
