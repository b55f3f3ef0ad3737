package com.velnenor.album.cinema.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Capsulate the Java reflection (binding to field, method or constructor) features from client code.
 * 에러 처리는 Java Reflection에서 발생하는 ReflectiveOperationException를 이용합니다.
 * Reflection을 통해 Field, Method, Constructor를 얻어오기 위해서는 Reflector 객체 생성 시 연관된 Class, Instance가 필요합니다.
 *
 * <p>
 * Example)
 *
 * <p>
 * When field need to get
 * <p>public class A {
 * <p>--private String mMessage;
 * <p>}
 * <p>A a = new A();
 * <p> set("Hello Reflection!"). to a and
 * <pre class="prettyprint">
 *     new Reflector<A>(a).getField("mMessage");
 *     </pre>
 *
 * <p>
 * When static field need to get
 * <p>public class A {
 * <p>--private static String mMessage;
 * <p>}
 * <pre class="prettyprint">
 *     A a = new A();
 *     new Reflector<A>(A.class).getStaticField("mMessage");
 *     </pre>
 *
 * <p>
 * When need to invoke method
 * <p>public class A {
 * <p>--private String getMessage() {
 * <p>----return "Hello Reflection";
 * <p>--}
 * <p>}
 * <pre class="prettyprint">
 *     A a = new A();
 *     new Reflector<A>(a).invokeMethod("getMessage", null, null);
 *     </pre>
 *
 * <p>
 * When need to invoke constructor
 * <p>public class A {
 * <p>--private A(String arg1, String arg2) {
 * <p>----arg1 ~~~
 * <p>----~~~~
 * <p>--}
 * <p>}
 * <pre class="prettyprint">
 *     Reflector<A> reflectorA = new Reflector<A>(A.class);
 *     reflectorA.constructInstance({String.class, String.class}, {"Arg1", "Arg2"})
 *     </pre>
 *
 */
public class Reflector<T> {

    /**
     * While mInstance is null, only static fields and methods can be reached.
     */
    private Class<T> mClass;
    private T mInstance;
    private boolean mIsForceAccessEnabled;

    /**
     * ClassLoader.loadClass does not run static initializers. ClassNotFoundException is already a
     * ReflectiveOperationException and passes through as is.
     */
    public Reflector(ClassLoader classLoader, String className) throws ReflectiveOperationException {
        Objects.requireNonNull(classLoader);
        Objects.requireNonNull(className);
        try {
            init((Class<T>) classLoader.loadClass(className));

        }catch (ClassCastException e){
            throw new ReflectiveOperationException(e);        }
    }

    /**
     * Constructor using package.classname.
     *
     * @param className fully qualified class name
     */
    //noinspection unchecked
    @SuppressWarnings("unchecked")
    public Reflector(String className) throws ReflectiveOperationException {

        try {
            // Class.forName(String) initializes the class and resolves it with the caller's class
            // loader.
            init((Class<T>) Class.forName(Objects.requireNonNull(className)));
        }catch (ClassCastException e){
            throw new ReflectiveOperationException(e);
        }
    }

    public Reflector(Class<T> clz) {
        init(Objects.requireNonNull(clz));
    }

    /**
     * Uses the runtime class, so a subclass instance restricts lookups to members declared in that
     * subclass.
     */
    public Reflector(T instance) {
        init((Class<T>) Objects.requireNonNull(instance).getClass());
        setInstance(instance);
    }

    /**
     * Turns null into a checked exception so callers handle it together with other reflection
     * errors.
     */
    public static <T> T requireNonNull(T object, String message) throws ReflectiveOperationException {
        if (object == null) {
            throw new ReflectiveOperationException(message);
        }
        else {
            return object;
        }
    }

    /**
     * Every constructor starts with no instance and force access off.
     */
    private void init(Class<T> clz) {
        mClass = clz;
        mInstance = null;
        mIsForceAccessEnabled = false;
    }

    /**
     * Field 또는 Method가 Private으로 지정되어 있으면  Force Access 허용하도록 Setting 합니다.
     * 관련된 메소드(Field, Method 등)가 호출되면 전체적으로 적용됩니다.
     *
     * @param isEnabledForceAccess Field, Method 모두 적용됩니다.
     */
    public void setForceAccessEnabled(boolean isEnabledForceAccess) {
        mIsForceAccessEnabled = isEnabledForceAccess;
    }

    /**
     * Instance 를 반환합니다.
     */
    public T getInstance() {
        return mInstance;
    }

    /**
     * Instance 를 지정합니다.
     */
    public void setInstance(T instance) {
        mInstance = instance;
    }

    /**
     * 생성자 내부에서 생성된 인스턴스는 Reflector 의 Instance에 지정됩니다.
     */
    public final T constructInstance(Class<?>[] parameterTypes, Object[] initVals) throws ReflectiveOperationException {
        try {
            Constructor<T> constructor = mClass.getDeclaredConstructor(parameterTypes);
            // With force access off, a private constructor fails at newInstance with
            // IllegalAccessException.
            constructor.setAccessible(mIsForceAccessEnabled);

            // Replaces any earlier instance; later getField and invokeMethod calls use this one.
            // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException.
            mInstance = constructor.newInstance(initVals);
            return mInstance;
        }catch (IllegalArgumentException e){
            throw new ReflectiveOperationException(e);
        }
    }

    /**
     * 정적 변수에 접근 및 Field얻기 위한 메소드, 반환 받은 결과는 적절한 Object Type 이어야 합니다.
     *
     * @param fieldName Field의 이름
     * @return Field 에 대한 정보얻기 위한 Object Type R은 적절한 Type
     */
    public final <R> R getStaticField(String fieldName) throws ReflectiveOperationException {
        // A null target makes Field.get read a static field. A non-static field name then throws
        // NullPointerException.
        try {
            //noinspection unchecked
            return (R) getField(null, Objects.requireNonNull(fieldName));

        }catch (ClassCastException e){
            throw new NoSuchFieldException(e.getMessage());
        }
    }

    /**
     * 객체의 Instance 변수에 접근하기 위한 메소드, Instance가 지정된 Reflector 객체만 호출 가능합니다.
     */
    public final <R> R getField(String fieldName) throws ReflectiveOperationException {
        // Throws the unchecked IllegalStateException, not a ReflectiveOperationException, when no
        // instance is set.
        ensureInstance();
        try {
            //noinspection unchecked
            return (R) getField(mInstance, Objects.requireNonNull(fieldName));
        }catch (ClassCastException e){
            throw new NoSuchFieldException(e.getMessage());
        }
    }

    /**
     * 객체의 static 멤버 메소드를 호출하기 위한 메소드입니다.
     */
    public final <R> R invokeStaticMethod(String methodName, Class<?>[] params, Object[] arguments) throws ReflectiveOperationException {
        try {
            //noinspection unchecked
            return (R) invokeMethod(null, Objects.requireNonNull(methodName), params, arguments);
        }catch (ClassCastException e){
            throw new NoSuchMethodException(e.getMessage());
        }
    }

    /**
     * 객체 인스턴스를 이용해서 Java APIs를 호출합니다.
     */
    public final <R> R invokeMethod(String methodName, Class<?>[] params, Object[] arguments) throws ReflectiveOperationException {
        ensureInstance();
        try {
            //noinspection unchecked
            return (R) invokeMethod(mInstance, Objects.requireNonNull(methodName), params, arguments);

        }catch (ClassCastException e){
            throw new NoSuchMethodException(e.getMessage());
        }
    }

    /**
     * Instance가 지정된 Reflector가 아닌 경우 Static 바인딩에서만 사용 가능합니다.
     */
    private Object getField(T instance, String fieldName) throws ReflectiveOperationException {
        try {
            // getDeclaredField searches only mClass itself, not superclasses; anything else gives
            // NoSuchFieldException.
            Field field = mClass.getDeclaredField(fieldName);
            field.setAccessible(mIsForceAccessEnabled);
            return field.get(instance);

        }catch (IllegalArgumentException e){
            // IllegalArgumentException from get, such as a target of the wrong type, is rethrown
            // as checked.
            throw new ReflectiveOperationException(e);
        }
    }

    /**
     * Instance가 지정된 Reflector 사용시 static 또는 non-static에 사용할 수 있지만
     * Instance가 지정되지 않은 Reflector에서는 Static 객체에 대해서만 사용가능합니다.
     */
    private Object invokeMethod(T instance, String methodName, Class<?>[] parameterTypes, Object[] args) throws ReflectiveOperationException {
        try {
            // Parameter types must match exactly. A null params array means a no-argument method.
            Method method = mClass.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(mIsForceAccessEnabled);
            // Exceptions thrown by the target method arrive wrapped in InvocationTargetException.
            return method.invoke(instance, args);
        }catch (IllegalArgumentException e){
            throw new ReflectiveOperationException(e);
        }
    }

    /**
     * Instance가 null인지 아닌지 판별하고 null인 경우 IllegalStateException을 발생 시킵니다.
     */
    private void ensureInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Instance not provided.");
        }
    }
}
