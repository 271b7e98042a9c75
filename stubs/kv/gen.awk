# Stand-in for the native engine library "kv": writes one JNI function for each native that javac -h
# declared (except CBytes', done in cbytes.c), each forwarding its arguments to the static method of
# the same name and signature in the Java stand-in kv.Engine (stubs/java/kv/Engine.java).
BEGIN {
  print "#include <jni.h>"
  print "extern jclass kvEngine;"
  print "extern jmethodID kvMethod(JNIEnv *env, jmethodID *m, const char *name, const char *sig);"
}
/^ \* Method:/ { name = $3 }
/^ \* Signature:/ {
  sig = $3; out = ""
  # Nested classes: kv/TplFmt/Id is kv/TplFmt$Id.
  while (match(sig, /L[a-z]+\/[A-Z][A-Za-z]*\/[A-Z]/)) {
    out = out substr(sig, 1, RSTART + RLENGTH - 3) "$"; sig = substr(sig, RSTART + RLENGTH - 1)
  }
  sig = out sig
  # Conn.Stats is private to Conn: the stand-in takes it as an Object.
  gsub(/Lkv\/Conn\$Stats;/, "Ljava/lang/Object;", sig)
}
/^JNIEXPORT/ {
  ret = $2; fn = $4; getline; proto = $0
  if (fn ~ /^Java_kv_CBytes/) next
  gsub(/[();]/, "", proto); n = split(proto, t, ",")
  params = "JNIEnv *env, jclass cls"; args = ""
  for (i = 3; i <= n; i++) {
    ty = t[i]; gsub(/ /, "", ty); a = "a" i
    params = params ", " ty " " a
    f = "l"
    if (ty == "jboolean") f = "z"; else if (ty == "jbyte") f = "b"; else if (ty == "jchar") f = "c"
    else if (ty == "jshort") f = "s"; else if (ty == "jint") f = "i"; else if (ty == "jlong") f = "j"
    else if (ty == "jfloat") f = "f"; else if (ty == "jdouble") f = "d"
    args = args " v[" (i - 3) "]." f " = " a ";"
  }
  call = "Object"
  if (ret == "void") call = "Void"; else if (ret == "jboolean") call = "Boolean"; else if (ret == "jbyte") call = "Byte"
  else if (ret == "jshort") call = "Short"; else if (ret == "jint") call = "Int"; else if (ret == "jlong") call = "Long"
  else if (ret == "jfloat") call = "Float"; else if (ret == "jdouble") call = "Double"
  print "JNIEXPORT " ret " JNICALL " fn "(" params ") {"
  print "  static jmethodID m; jvalue v[" (n > 2 ? n - 2 : 1) "];" args
  print "  jmethodID id = kvMethod(env, &m, \"" name "\", \"" sig "\");"
  if (ret == "void") print "  if (id) (*env)->CallStaticVoidMethodA(env, kvEngine, id, v);"
  else if (call == "Object") print "  return id ? (*env)->CallStaticObjectMethodA(env, kvEngine, id, v) : NULL;"
  else print "  return id ? (*env)->CallStatic" call "MethodA(env, kvEngine, id, v) : 0;"
  print "}"
}
