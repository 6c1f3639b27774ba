package androidx.databinding;

/**
 * The component that a Gradle build generates for the app's binding adapters; this app has none.
 */
public interface DataBindingComponent {
}
