/*
 * Fits a hidden Markov model with a Poisson mixture emission per hidden state by expectation
 * maximisation, and generates data to test it on. The hidden state follows pi then the rows of
 * tau, each state picks a component from its row of rho, and the observed count is a Poisson draw
 * with the rate lambda[state][component]. Each EM round runs a forward-backward EStep to get
 * per-time posteriors, which SuffStat sums over time and MStep turns back into a Param. The static
 * m, k, length and rand are shared by every nested class, so m and k must be set before any EStep,
 * GibbsEStep or MStep is built.
 */
package cs281;

import fig.basic.NumUtils;
import fig.prob.Multinomial;
import fig.prob.SampleUtils;

import java.util.Arrays;
import java.util.Random;

import nuts.lang.ArrayUtils;
import nuts.util.MathUtils;

/**
 * Drives the EM loop and holds the model sizes, the shared random source and the sampled training
 * and evaluation sequences as statics.
 */
public class PoiHMMEM {
    /**
     * The fixed seed makes every sampled sequence the same across runs, as long as the calls to
     * rand come in the same order.
     */
    public static Random rand = new Random(1);
    /**
     * Sequence length read by every loop over time and by the array sizes in EStep and GibbsEStep,
     * so it must match the observation arrays passed in.
     */
    private static int length = 50;
    /**
     * m is the number of hidden states and k the number of mixture components per state; both are
     * set in main or testMStep before any step object is created.
     */
    private static int m;
    private static int k;
    
    /*
     * State and model
     */
    private Param currentParam;
    /**
     * Expected sufficient statistics from the latest E step, consumed by the following M step.
     */
    private SuffStat currentPost;
    private int[] observations;
    
    /**
     * The generating model; MStep also reads its pi, so it must be set before any M step runs.
     */
    public static Param trueParam;
    public static State sample;
    /**
     * A second sequence sampled from the same model and scored with each round's parameters but
     * never used for fitting.
     */
    public static State eval;
    
    // constructor to PoiHMMEM
    public PoiHMMEM(Param init, int[] inObservations){
        this.currentParam = init;
        this.observations = inObservations;
    }
    
    /**
     * Runs the given number of EM rounds, each replacing currentParam with the re-estimated one.
     */
    public void compute(int iterations){
        for (int i=0; i<iterations; i++){
            System.out.println("Iteration "+i+" is starting.");
            compute();
        }
    }
    /**
     * One EM round: the posteriors from currentParam give the new parameters, and the two printed
     * log-likelihoods are those of currentParam, before the update.
     */
    private void compute(){
        new GibbsEStep(currentParam, observations, sample);
        EStep e = new EStep(currentParam, observations);
        currentPost = e.compute();
        System.out.println("Current LLL: " + e.logll());
        // Runs forward-backward on the evaluation sequence only for its log-likelihood; its
        // statistics are discarded.
        EStep eEval = new EStep(currentParam, eval.observations());
        eEval.compute();
        System.out.println("Evaluation LLL: " + eEval.logll());
        
        MStep m = new MStep(currentPost);
        currentParam = m.compute();
    }
    /**
     * Single-state model with eight equally weighted Poisson components at rates 1 to 70; pi and
     * tau are trivially 1.
     */
    public static Param mixInitModel(){
        double[][] trueTau = ArrayUtils.parseMtx("1.0");
        double[][] trueRho = ArrayUtils.parseMtx("0.125 0.125 0.125 0.125 0.125 0.125 0.125 0.125");
        double[] truePi = new double[]{1.0};
        double[][] trueLambda = ArrayUtils.parseMtx("1 10 20 30 40 50 60 70");
        return new Param(trueTau, trueRho, truePi, trueLambda); // trueTau, trueRho, truePi, trueLambda      
    }
    /**
     * Two states that strictly alternate, always starting in state 0, each with one component;
     * sampling gives q = 0,1,0,1,... with y drawn at rate 1 on even t and rate 10 on odd t.
     */
    public static Param toyModel(){
        double[][] trueTau = ArrayUtils.parseMtx("0.0 1.0;1.0 0.0");
        double[][] trueRho = ArrayUtils.parseMtx("1.0;1.0");
        double[] truePi = new double[]{1.0,0.0};
        double[][] trueLambda = ArrayUtils.parseMtx("1;10");
        return new Param(trueTau, trueRho, truePi, trueLambda); // trueTau, trueRho, truePi, trueLambda      
    }

    /**
     * Starting guess for toyModel with the same rho and pi but a mixed tau and rates 2 and 1, for
     * checking that EM recovers the alternation.
     */
    public static Param toyModelInit(){
        double[][] initTau = ArrayUtils.parseMtx("0.6 0.4;0.7 0.3");
        double[][] initLambda = ArrayUtils.parseMtx("2;1");
        double[][] trueRho = ArrayUtils.parseMtx("1.0;1.0");
        double[] truePi = new double[]{1.0,0.0};
        return new Param(initTau, trueRho, truePi, initLambda); // initTau, trueRho, truePi, initLambda        
    }
    /**
     * Three states that move 0 to 1, 1 to 2 and 2 to 0 with probability 0.9, each with two equally
     * weighted components whose rates are listed per state row.
     */
    public static Param bigModel(){
        double[][] trueTau = ArrayUtils.parseMtx("0.05    0.9     0.05;0.05    0.05     0.9;0.9    0.05     0.05");
        double[][] trueRho = ArrayUtils.parseMtx("0.5    0.5;0.5    0.5;0.5    0.5");
        double[] truePi = ArrayUtils.parseMtx("0.33333 0.33333 0.33333")[0];
        double[][] trueLambda = ArrayUtils.parseMtx(".5      17;35     125;185     255");
        return new Param(trueTau, trueRho, truePi, trueLambda);        
    }
    /**
     * Starting guess for bigModel with uniform transitions and rates that differ from the truth,
     * so EM must move both tau and lambda.
     */
    public static Param bigInitModel(){
        double[][] trueTau = ArrayUtils.parseMtx("0.33333  0.33333     0.33333;0.33333  0.33333     0.33333;0.33333  0.33333     0.33333");
        double[][] trueRho = ArrayUtils.parseMtx("0.5    0.5;0.5    0.5;0.5    0.5");
        double[] truePi = ArrayUtils.parseMtx("0.33333 0.33333 0.33333")[0];
        double[][] trueLambda = ArrayUtils.parseMtx("1      5;50     100;200    300");
        return new Param(trueTau, trueRho, truePi, trueLambda);        
    }    
    
    
    public static void main(String[] args) {
       /* 
        * Generate sample -- initialize model initParam
        */ 
        m = 3;
        // m and k here must agree with the shapes of bigModel and bigInitModel, since the step
        // classes size their arrays from these statics.
        k = 2;
        trueParam = bigModel();
        // The two Params share the same arrays as trueParam; separate calls to randomState still
        // give different sequences because rand advances.
        sample = randomState(new Param(trueParam.tau, trueParam.rho, trueParam.pi, trueParam.lambda), length);
        eval = randomState(new Param(trueParam.tau, trueParam.rho, trueParam.pi, trueParam.lambda), length);
        System.out.println(sample.toString());
        System.out.println("---");
        System.out.println(eval.toString());
        System.out.println("---");
        // init Param object
        Param init = bigInitModel();
        /* 
         * Estimate parameters for the given observations. Iterate.
         */
        PoiHMMEM em = new PoiHMMEM(init, sample.observations());
        // Ten EM rounds, each printing the training and evaluation log-likelihoods.
        em.compute(10);
        System.out.println("---");
        System.out.println("Init was:");
        System.out.println(init.toString());
        System.out.println("Truth was:");
        System.out.println(trueParam.toString());
        System.out.println("Final it gave:");
        System.out.println(em.currentParam.toString());
    }
    /**
     * Samples one sequence forward from the model: the first state from pi, each later state from
     * the tau row of the previous one, then a component from the state's rho row and a Poisson
     * count from that component's rate.
     */
    public static State randomState(Param param, int length){
        State s = new State();
        s.q = new int[length];
        s.p = new int[length];
        s.y = new int[length];
        for (int t=0; t<length; t++){
            // Only t = 0 uses pi; every other step conditions on q[t-1], which is already filled
            // because t runs forward.
            if (t == 0){
                s.q[t] = param.samplePi();
            }
            else {
                s.q[t] = param.sampleTau(s.q[t-1]);
            }
            s.p[t] = param.sampleRho(s.q[t]);
            s.y[t] = param.sampleLambda(s.q[t], s.p[t]);
        }
        return s;
    }
    /**
     * A full sample path holding the hidden state, mixture component and count at each time step,
     * all of the same length.
     */
    public static class State{
        public int[] q; // latent
        public int[] p; // mixing indicators
        public int[] y;
        public int[] observations(){
            return y;
        }
        public String toString(){
            StringBuilder builder = new StringBuilder();
            // Iterates to the static length rather than the arrays' own length, so it assumes they
            // match; each line is count, component, state.
            for (int t=0; t<PoiHMMEM.length; t++){
                builder.append(""+y[t]+"\t"+p[t]+"\t"+q[t]+"\n");
            }
            return builder.toString();
        }
    }
    
    /**
     * Expected counts summed over time: transitions between states, state-component pairs,
     * count-weighted state-component pairs, and the first-state distribution.
     */
    public static class SuffStat{
        private double[][] transitionSuffStat;
        private double[][] mixingSuffStat;
        private double[] initSuffStat;
        private double[][] emissionSuffStat;
        private int m;
        private int k;
        public SuffStat(double[][][] transitionPost, double[][][] mixingPost, int[] observations){
            // Sizes come from the posterior arrays' shapes: transitionPost is [time][m][m] and
            // mixingPost is [time][m][k].
            this.m = transitionPost[0].length;
            this.k = mixingPost[0][0].length;
            this.transitionSuffStat = sumTransitionPosteriors(transitionPost);
            // The same time-summing routine works for mixing posteriors, giving the expected
            // number of time steps spent in each state and component.
            this.mixingSuffStat = sumTransitionPosteriors(mixingPost);
            this.emissionSuffStat = sumEmissionPosteriors(mixingPost, observations);
            // Only the first time slice is used, since the initial distribution concerns q at t =
            // 0.
            this.initSuffStat = sumInitPosterior(transitionPost[0]);
            
        }
        /**
         * Sums each row of the first pairwise posterior over the next state, leaving the marginal
         * posterior of the first state.
         */
        private double[] sumInitPosterior(double[][] firstTransitionPost){
            double[] singleNodePosteriors = new double[m];
            for (int q=0; q<m; q++){ // state
                double sum = 0.0;
                for (int q2=0; q2<m; q2++){
                    sum += firstTransitionPost[q][q2];
                }
                singleNodePosteriors[q] = sum;
            }
            return singleNodePosteriors;
        }
        /**
         * For each state and component, adds every observed count weighted by the posterior of
         * that pair at that time; dividing by the matching mixing count later gives the weighted
         * mean rate.
         */
        private double[][] sumEmissionPosteriors(double[][][] mixingPost, int[] observations){
            double[][] result = new double[m][k];
            for (int q=0; q<m; q++){ // state/hidden
                for (int p=0; p<k; p++){ // mixing index
                    double sum = 0.0;
                    for (int t=0; t<PoiHMMEM.length; t++) { // time frame
                        sum += observations[t] * mixingPost[t][q][p];
                    }
                    result[q][p] = sum;
                }
            }
            return result;
        }
        /**
         * Sums a [time][src][dest] array over its first index, giving for each src and dest the
         * expected number of times that pair occurs.
         */
        private double[][] sumTransitionPosteriors(double[][][] transitionPosteriors){
            // sum over time to get expectations
            int seqnLength = transitionPosteriors.length;
            int srcSize = transitionPosteriors[0].length;
            int destSize = transitionPosteriors[0][0].length;
            
            double[][] expectations = new double[srcSize][destSize];
            for (int src=0; src<srcSize; src++){ // state
                for (int dest=0; dest<destSize; dest++){ // mixture component/target state
                    double sum = 0.0;
                    for (int t=0; t<seqnLength; t++){ // time
                        sum += transitionPosteriors[t][src][dest];
                    }
                    expectations[src][dest] = sum;
                }
            }
            return expectations;
        }
        public String toString(){
            StringBuilder builder = new StringBuilder();
            builder.append("Trans:\n"+ArrayUtils.printMtx(transitionSuffStat));
            builder.append("Mixing:\n"+ArrayUtils.printMtx(mixingSuffStat));
            builder.append("Init:\n"+Arrays.toString(initSuffStat));
            builder.append("Emission:\n"+ArrayUtils.printMtx(emissionSuffStat));
            return builder.toString();
        }
    }
    /*
     * Param
     */
    public static class Param{
        private double[][] tau;
        private double[][] rho;
        private double[] pi;
        private double[][] lambda;
        /**
         * Stores the arrays as given, so later changes to them show through in this Param.
         */
        public Param(double[][] inTau, double[][] inRho, double[] inPi, double[][] inLambda){
            this.tau = inTau;
            this.rho = inRho;
            this.pi = inPi;
            this.lambda = inLambda;
            // These checks run only when assertions are enabled: each row of tau and rho and the
            // whole of pi must sum to one.
            assert ArrayUtils.condSumsToOne(this.tau);
            assert ArrayUtils.condSumsToOne(this.rho);
            assert ArrayUtils.sumsToOne(this.pi);
        }
        /*
         * Probabilities
         */
        public double lambda(int q, int p, int y){
            // Looks up the rate for the state and component and passes it with the count y to
            // MathUtils.poisson, whose value the E steps use as the emission probability.
            double lambda = this.lambda[q][p];
            return MathUtils.poisson(lambda, y);
        }
        /*
         * Sampling
         */
        public int samplePi(){
            // Draws from the shared rand, so every sample advances the one random stream used by
            // the whole program.
            return Multinomial.sample(rand, pi);
        }
        public int sampleTau(int conditionOnPrevState){
            return Multinomial.sample(rand, tau[conditionOnPrevState]);
        }
        public int sampleRho(int conditionOnPrevState){
            return Multinomial.sample(rand, rho[conditionOnPrevState]);
        }
        public int sampleLambda(int conditionOnState, int conditionOnMixtureComp){
            // The Poisson draw is cast to int, dropping any fractional part.
            return (int) SampleUtils.samplePoisson(rand, lambda[conditionOnState][conditionOnMixtureComp]);
        }
        public String toString(){
            StringBuilder builder = new StringBuilder();
            builder.append("Lambda:\n");
            builder.append(ArrayUtils.printMtx(lambda));
            builder.append("Pi:\n");
            builder.append(Arrays.toString(pi)+"\n");
            builder.append("Rho:\n");
            builder.append(ArrayUtils.printMtx(rho));
            builder.append("Tau:\n");
            builder.append(ArrayUtils.printMtx(tau));
            return builder.toString();   
        }
    }
    /*
     * The idea behind this M Step is that it only transforms the sufficient stats into
     * model parameters.
     */
    public static class MStep{
        private SuffStat post;
        public MStep(SuffStat inPost){
            this.post = inPost;
        }
        /**
         * Tau and rho are their expected counts with each row normalised, and lambda is the
         * weighted count divided by the expected count per state and component.
         */
        public Param compute(){
            double[][] inTau = updateTransitions(post.transitionSuffStat);
            double[][] inRho = updateTransitions(post.mixingSuffStat);
            double[][] inLambda = updateLambda();
            // Pi is not re-estimated; the reference to trueParam.pi is reused, so trueParam must
            // be non-null when compute runs.
            double[] inPi = trueParam.pi;
            return new Param(inTau, inRho, inPi, inLambda);
        }
        private double[] updatePi(){
            return post.initSuffStat;
        }
        /**
         * Example: a weighted count sum of 60 over an expected 3 time steps in that state and
         * component gives a rate of 20.
         */
        private double[][] updateLambda(){
            double[][] result = new double[m][k];
            for (int q=0; q<m; q++){
                for (int p=0; p<k; p++){
                    result[q][p] = post.emissionSuffStat[q][p] / post.mixingSuffStat[q][p];
                }
            }
            return result;
        }

        /**
         * Turns each row of expected counts into probabilities by dividing by the row sum, for
         * example a row of 2 and 6 becomes 0.25 and 0.75; a row summing to zero yields NaN
         * entries.
         */
        private double[][] updateTransitions(double[][] expectations){
            int srcSize = expectations.length;
            int destSize = expectations[0].length;
            
            // norm constant -- summed expectations
            double[] summedExpectations = new double[srcSize];
            for (int src=0; src<srcSize; src++){ // for each state
                double sum = 0.0;
                for (int dest=0; dest<destSize; dest++){ // for each target
                    sum += expectations[src][dest];
                }
                summedExpectations[src] = sum;
            }
            /*
             * Result -- transition norm expectations
             */
            double[][] result = new double[srcSize][destSize];
            for (int src=0; src<srcSize; src++){ // for each state
                for (int dest=0; dest<destSize; dest++){ // for each target
                    result[src][dest] = expectations[src][dest] / summedExpectations[src];
                }
            }
            return result;
        }
    }
    
    // sanity check for m step
    public static void testMStep(){            
        // init model
        Param param = bigModel();
        // Sets the statics that SuffStat and MStep read, so m, k and length must all be assigned
        // before the posterior arrays are built.
        trueParam = param;
        m = 3;
        k = 2;
        // A long sequence makes the empirical frequencies close to the true parameters, so the
        // printed estimate can be compared by eye with the truth.
        length = 10000;
        // sample from true distribution
        State sample = randomState(param, length);
        // posterior
        double[][][] transitionPost = new double[length][m][m]; // time, state, next state
        double[][][] mixingPost = new double[length][m][k]; // time, state, mixture component
        
        for (int t=0; t<(length-1); t++){
            // Puts a count of one on the true transition at each step, so the posteriors are exact
            // indicators; the last time slot stays zero because no transition leaves it.
            transitionPost[t][sample.q[t]][sample.q[t+1]]++;
        }
        for (int t=0; t<length; t++){
            mixingPost[t][sample.q[t]][sample.p[t]]++;
        }
        // sufficient statistics
        SuffStat post = new SuffStat(transitionPost, mixingPost, sample.observations());
        MStep m = new MStep(post);
        Param estimate = m.compute();
        System.out.println("Truth:");
        System.out.println(trueParam.toString());
        System.out.println("Estimate:");
        System.out.println(estimate.toString());
    }
    
    /**
     * Estimates the same posteriors as EStep by Gibbs sampling the hidden states and components,
     * then averaging indicator counts over the kept sweeps.
     */
    public class GibbsEStep{
        private Param currentParam;
        private int[] observations;
        /**
         * These sizes are taken from the statics when the object is built, so length, m and k must
         * already match the observations.
         */
        private double[][][] transitionPost = new double[length][m][m]; // time, state, next state
        private double[][][] mixingPost = new double[length][m][k]; // time, state, mixture component
        private State currentState;
        private double N = 0.0;
        /**
         * The State is kept by reference, so sampling overwrites its q and p arrays in place.
         */
        public GibbsEStep(Param inParams, int[] inObservations, State init){
            this.currentParam = inParams;
            this.observations = inObservations;
            this.currentState = init;
            
        }
        /**
         * Runs 1000 sweeps, each resampling every state and then every component, and counts
         * statistics only once the burn-in sweeps are over.
         */
        public SuffStat compute(){
            int burnIn = 100;
            for (int iter=0; iter<1000; iter++){
                sampleBackBone();
                sampleMixtureIndicators();
                // Iterations 101 through 999 are kept, so N ends at 899 and each posterior is a
                // count divided by 899.
                if (iter > burnIn){ // compile stats
                    collectStats();
                }
            }
            return normalize();
        }
        /**
         * Turns the accumulated counts into average frequencies per time step, which act as
         * posterior probabilities for SuffStat.
         */
        private SuffStat normalize(){
            for (int t=0; t<length; t++){ // time
                for (int q=0; q<m; q++){ // state
                    for (int q2=0; q2<m; q2++){ // state
                        transitionPost[t][q][q2] = transitionPost[t][q][q2] / N;
                    }
                    for (int p=0; p<k; p++){ // mixture indicator
                        mixingPost[t][q][p] = mixingPost[t][q][p] / N;
                    }
                }
            }
            return new SuffStat(transitionPost, mixingPost, observations);
        }
        private void collectStats(){
            N++;
            for (int t=0; t<length; t++){ // time
                mixingPost[t][currentState.q[t]][currentState.p[t]] += 1.0;
                // The last time step has no successor, so its transition slice stays zero, as in
                // EStep.
                if (t != (length-1)){
                    transitionPost[t][currentState.q[t]][currentState.q[t+1]] += 1.0;
                }
            }
        }
        /**
         * Resamples each component in random order given the current state at that time: the
         * weight of component p is rho times the Poisson probability of the count, then
         * normalised.
         */
        private void sampleMixtureIndicators(){
            for (int t : SampleUtils.samplePermutation(rand, length)){
                double[] prs = new double[k];
                for (int p=0; p<k; p++){
                    prs[p] = currentParam.rho[currentState.q[t]][p] * currentParam.lambda(currentState.q[t], p, observations[t]);
                }
                NumUtils.normalize(prs);
                currentState.p[t] = SampleUtils.sampleMultinomial(rand, prs);
            }
        }
        /**
         * Resamples each hidden state in random order, given the current component at that time
         * and the states at both neighbours.
         */
        private void sampleBackBone(){
            for (int t : SampleUtils.samplePermutation(rand, length)){
                double[] prs = new double[m];
                for (int q=0; q<m; q++){
                    // The weight combines the component's rho and Poisson probability with the
                    // transition in from the previous state and out to the next; the first step
                    // omits the incoming term and the last step omits the outgoing one.
                    prs[q] = currentParam.rho[q][currentState.p[t]] * currentParam.lambda(q,currentState.p[t], observations[t]);
                    if (t != 0){ // not first
                        prs[q] = prs[q] * currentParam.tau[currentState.q[t-1]][q];
                    }
                    if (t != (length-1)){ // not last
                        prs[q] = prs[q] * currentParam.tau[q][currentState.q[t+1]];
                    }
                }
                NumUtils.normalize(prs);
                currentState.q[t] = SampleUtils.sampleMultinomial(rand, prs);
            }      
        }
        

    }
    
    /*
     * This is the crux of PoiHMMEM
     */
    public class EStep{
        /**
         * L holds per-state emission likelihoods, N the forward messages and M the backward
         * messages, each indexed [time][state] and holding unscaled probabilities.
         */
        private Param currentParam;
        private int[] observations;
        private double[][] L = new double[length][m];
        private double[][] M = new double[length][m];
        private double[][] N = new double[length][m];
        public EStep(Param inParams, int[] inObservations){
            this.currentParam = inParams;
            this.observations = inObservations;
        }
        /**
         * The order matters: forward and backward both read L, so observations must fill it first,
         * and normalization needs all three arrays.
         */
        public SuffStat compute(){
            observations();
            forward();
            backward();
            assert(consistent());
            return normalization();
        }
        /**
         * At t = 0, N is pi, so the sum of pi times emission times backward message is the
         * probability of the whole sequence; the log is taken only here.
         */
        public double logll(){
            double sum = 0.0;
            for (int q=0; q<m; q++){ // hidden states
                sum += L[0][q] * M[0][q] * N[0][q];
            }
            return Math.log(sum);
        }
        /**
         * Checks that the sum over states of L times M times N is the same at every time step,
         * within an absolute tolerance of 1e-5, since each equals the sequence probability.
         */
        private boolean consistent(){
            double norm = -1.0;
            for (int t=0; t<length; t++){ // time
                double sum = 0.0;
                for (int q=0; q<m; q++){ // hidden states
                    sum += L[t][q] * M[t][q] * N[t][q];
                }
                if (norm == -1.0){
                    norm = sum;
                }
                else{
                    if (Math.abs(norm - sum) > 0.00001){
                        return false;
                    }
                }
            }
            return true;
        }
        /**
         * Builds, for each time step, the posterior of each pair of consecutive states and of each
         * state and component pair, each normalised over its own slice so its entries sum to one.
         */
        private SuffStat normalization(){
            double[][][] transitionPost = new double[length][m][m]; // time, state, next state
            double[][][] mixingPost = new double[length][m][k]; // time, state, mixture component
            /*
             * Transition updates
             */
            
            for (int t=0; t<(length-1); t++){ // time
                // norm scalar
                double norm = 0.0;
                for (int q=0; q<m; q++){ // hidden states
                    for (int q2=0; q2<m; q2++){ // hidden states
                        // Forward message and emission at t, the transition, and the emission and
                        // backward message at t+1 together give the joint probability of the pair
                        // and all observations.
                        transitionPost[t][q][q2] = N[t][q] *L[t][q] * currentParam.tau[q][q2] * L[t+1][q2] * M[t+1][q2];
                        norm += transitionPost[t][q][q2];
                        
                    }
                }
                // normalize
                for (int q=0; q<m; q++){ // hidden states
                    for (int q2=0; q2<m; q2++){ // hidden states
                        // Dividing by the slice total turns the joint into a posterior; the slice
                        // for the last time step stays zero, so SuffStat's sums only count real
                        // transitions.
                        transitionPost[t][q][q2] = transitionPost[t][q][q2]/norm;
                        
                    }
                }
            }
            
            
            /*
             * Mixture update
             */

            for (int t=0; t<length; t++){ // time
                double norm = 0.0;
                for (int q=0; q<m; q++){ // hidden states
                    for (int p=0; p<k; p++){ // mixture component
                        // Same as the state posterior but with the emission split by component, so
                        // summing over p gives back L and the state marginal.
                        mixingPost[t][q][p] = N[t][q] * M[t][q] * currentParam.rho[q][p] * currentParam.lambda(q, p, observations[t]);
                        norm += mixingPost[t][q][p];
                    }
                }
                // normalize
                for (int q=0; q<m; q++){ // hidden states
                    for (int p=0; p<k; p++){ // mixture component
                        mixingPost[t][q][p] = mixingPost[t][q][p] / norm;
                    }
                }
            }
            return new SuffStat(transitionPost, mixingPost, observations);
        }
        /**
         * Fills backward messages from the end: M at t and q is the probability of all later
         * counts given state q at t, with 1 at the last step.
         */
        private void backward(){
            for (int t=length-1; t>=0; t--){
                for (int q=0; q<m; q++){ // state
                    if (t == length-1){ // last
                        M[t][q] = 1.0;
                    }
                    else{
                        double sum = 0.0; // sum out everything
                        for (int q2=0; q2<m; q2++){ // next state
                            // prob next state given this * latent at next * MT at next
                            sum += currentParam.tau[q][q2] * L[t+1][q2] * M[t+1][q2];
                        }
                        M[t][q] = sum;
                    }
                }
            }
        }
        /**
         * Fills forward messages from the start: N at t and q is the joint probability of the
         * counts before t and state q at t, excluding the emission at t itself.
         */
        private void forward(){
            for (int t=0; t<length; t++){ // time
                for (int q=0; q<m; q++){ // state
                    if (t == 0){ // first 
                        // With no earlier counts, the message at t = 0 is just the initial
                        // probability pi.
                        N[t][q] = currentParam.pi[q];
                    }
                    else{
                        double sum = 0.0; // sum out everything
                        for (int q2=0; q2<m; q2++){
                            // Sums over the previous state, moving its message and its emission
                            // forward through the transition into q.
                            sum += currentParam.tau[q2][q] * N[t-1][q2] * L[t-1][q2];
                        }
                        N[t][q] = sum;
                    }
                }
            }
        }
        /**
         * Fills L with each state's likelihood of the count at each time, with the component
         * summed out by weighting each Poisson probability by rho.
         */
        private void observations(){
            for (int t=0; t<length; t++){
                for (int q=0; q<m; q++){
                    double sum = 0.0; // sum out mixing indicator
                    for (int p=0; p<k; p++){
                        sum += currentParam.rho[q][p] * currentParam.lambda(q, p, observations[t]);
                    }
                    L[t][q] = sum; // emission likelihood of the observation given the state
                }
            }
        }
    }


    
}
