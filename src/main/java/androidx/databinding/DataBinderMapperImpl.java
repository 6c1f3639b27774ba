package androidx.databinding;

/**
 * The mapper that a Gradle build generates and DataBindingUtil loads by this name: it joins the
 * app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new at.zaltano.android.DataBinderMapperImpl());
  }
}
