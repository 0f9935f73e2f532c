package android.databinding;

/**
 * The app's binding component. The data-binding compiler generates this interface in each app;
 * this app binds no adapters, so it declares none.
 */
public interface DataBindingComponent {
}
