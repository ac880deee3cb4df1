package androidx.databinding;

/**
 * The class DataBindingUtil instantiates; the data-binding compiler writes it into every app
 * (databinding-runtime's classes.jar does not contain it). It hands on to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        // Mappers returned by this mapper's collectDependencies are added along with it.
        addMapper(new com.zenvilin.album.camera.DataBinderMapperImpl());
    }
}
