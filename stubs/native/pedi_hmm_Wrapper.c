/* Stand-in for the native library pedi_hmm_Wrapper (JNI pedigree HMM of pedi.hmm.Wrapper, not in the tree).
   loadfiles reads a ped file (fam ind father mother sex affection, then two alleles per marker, 0 = missing)
   and a file of recombination fractions, one per line between consecutive markers. runHMM returns the log
   likelihood of the genotypes: each typed founder allele has probability 1/2, and for each child and each
   of its parents a two-state HMM along the markers (which of the parent's two chromosomes, in file order,
   was passed on; switching with the recombination fraction; an observed allele must match a typed parent's)
   gives the probability of the child's allele from that parent (file order: father's first; an untyped
   parent allele matches with probability 1/2).
   setInhertianceIndicator stores (probM, probP) under its four integers; for (child row, -, parentType, -)
   with parentType 0 = father, 1 = mother, it is the chain's first-marker probability of the parent's
   second (probM) and first (probP) chromosome. getInheritanceIndicator returns the stored pair, or 1/2, 1/2. */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_IND 1000
#define MAX_MARKERS 10000
#define MAX_SET 100

static int nInd = 0, nMarkers = 0, verbose = 0, nSet = 0;
static int ids[MAX_IND], parents[MAX_IND][2];
static int *alleles[MAX_IND];
static double rates[MAX_MARKERS];
static int setKeys[MAX_SET][4];
static double setValues[MAX_SET][2];

static int row(int id)
{
  for (int i = 0; i < nInd; i++)
    if (ids[i] == id)
      return i;
  return -1;
}

static void load(const char *ped, const char *rateFile)
{
  for (int i = 0; i < nInd; i++)
    free(alleles[i]);
  nInd = nMarkers = 0;
  FILE *f = fopen(ped, "r");
  if (f == NULL) {
    fprintf(stderr, "cannot read %s\n", ped);
    return;
  }
  static char line[1 << 20];
  while (nInd < MAX_IND && fgets(line, sizeof line, f) != NULL) {
    int v[6], n = 0;
    char *tok = strtok(line, " \t\r\n");
    for (; tok != NULL && n < 6; tok = strtok(NULL, " \t\r\n"))
      v[n++] = atoi(tok);
    if (n < 6)
      continue;
    int *a = malloc(sizeof(int) * 2 * MAX_MARKERS), k = 0;
    for (; tok != NULL && k < 2 * MAX_MARKERS; tok = strtok(NULL, " \t\r\n"))
      a[k++] = atoi(tok);
    ids[nInd] = v[1];
    parents[nInd][0] = v[2];
    parents[nInd][1] = v[3];
    alleles[nInd++] = a;
    nMarkers = k / 2;
  }
  fclose(f);
  for (int m = 0; m < MAX_MARKERS; m++)
    rates[m] = 0.5;
  f = fopen(rateFile, "r");
  if (f == NULL) {
    fprintf(stderr, "cannot read %s\n", rateFile);
    return;
  }
  for (int m = 0; m < MAX_MARKERS && fscanf(f, "%lf", &rates[m]) == 1; m++)
    ;
  fclose(f);
}

static const double *indicator(int parent, int gParent, int parentType, int pGParent, int anyG)
{
  for (int s = 0; s < nSet; s++)
    if (setKeys[s][0] == parent && setKeys[s][2] == parentType
        && (anyG || (setKeys[s][1] == gParent && setKeys[s][3] == pGParent)))
      return setValues[s];
  return NULL;
}

static double emission(const int *par, int chr, int childAllele, int m)
{
  int pa = par == NULL ? 0 : par[2 * m + chr];
  if (childAllele == 0)
    return 1;
  if (pa == 0)
    return 0.5;
  return pa == childAllele ? 1 : 0;
}

static double logLikelihood(void)
{
  double ll = 0;
  for (int i = 0; i < nInd; i++) {
    if (parents[i][0] == 0 || parents[i][1] == 0) {
      for (int k = 0; k < 2 * nMarkers; k++)
        if (alleles[i][k] != 0)
          ll += log(0.5);
      continue;
    }
    for (int t = 0; t < 2; t++) {
      int p = row(parents[i][t]);
      const int *par = p < 0 ? NULL : alleles[p];
      const double *prior = indicator(i, 0, t, 0, 1);
      double f[2] = { prior == NULL ? 0.5 : prior[1], prior == NULL ? 0.5 : prior[0] }, total;
      for (int m = 0; m < nMarkers; m++) {
        if (m > 0) {
          double r = rates[m - 1], f0 = f[0];
          f[0] = (1 - r) * f0 + r * f[1];
          f[1] = r * f0 + (1 - r) * f[1];
        }
        for (int c = 0; c < 2; c++)
          f[c] *= emission(par, c, alleles[i][2 * m + t], m);
      }
      total = f[0] + f[1];
      if (verbose)
        printf("individual %d from parent %d: log probability %f\n", ids[i], parents[i][t], log(total));
      ll += log(total);
    }
  }
  fflush(stdout);
  return ll;
}

JNIEXPORT void JNICALL Java_pedi_hmm_Wrapper_loadfiles(JNIEnv *env, jobject obj, jstring ped, jstring rateFile)
{
  const char *p = (*env)->GetStringUTFChars(env, ped, NULL), *r = (*env)->GetStringUTFChars(env, rateFile, NULL);
  load(p, r);
  (*env)->ReleaseStringUTFChars(env, ped, p);
  (*env)->ReleaseStringUTFChars(env, rateFile, r);
}

JNIEXPORT void JNICALL Java_pedi_hmm_Wrapper_setVerbose(JNIEnv *env, jobject obj, jboolean v)
{
  verbose = v;
}

JNIEXPORT jdouble JNICALL Java_pedi_hmm_Wrapper_runHMM(JNIEnv *env, jobject obj)
{
  return logLikelihood();
}

JNIEXPORT void JNICALL Java_pedi_hmm_Wrapper_setInhertianceIndicator(JNIEnv *env, jobject obj, jint parent,
    jint gParent, jint parentType, jint pGParent, jdouble probM, jdouble probP)
{
  if (nSet == MAX_SET)
    return;
  int key[4] = { parent, gParent, parentType, pGParent };
  memcpy(setKeys[nSet], key, sizeof key);
  setValues[nSet][0] = probM;
  setValues[nSet++][1] = probP;
}

JNIEXPORT jdoubleArray JNICALL Java_pedi_hmm_Wrapper_getInheritanceIndicator(JNIEnv *env, jobject obj, jint parent,
    jint gParent, jint parentType, jint pGParent)
{
  const double *v = indicator(parent, gParent, parentType, pGParent, 0);
  jdouble values[2] = { v == NULL ? 0.5 : v[0], v == NULL ? 0.5 : v[1] };
  jdoubleArray result = (*env)->NewDoubleArray(env, 2);
  (*env)->SetDoubleArrayRegion(env, result, 0, 2, values);
  return result;
}
